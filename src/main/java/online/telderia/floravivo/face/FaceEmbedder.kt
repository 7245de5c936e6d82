package online.telderia.floravivo.face

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlin.math.sqrt

import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.CompatibilityList
import org.tensorflow.lite.gpu.GpuDelegate

/**
 * MobileFaceNet face embedder over the TFLite runtime.
 *
 * Contract: faceBitmap is a square RGB crop of one face; it is scaled to
 * [inputSize] if needed. Normalisation `(px-127.5)/128` is applied HERE.
 * Input layout is NHWC float32. GpuDelegate-first with CPU(4 threads)
 * fallback.
 */
class FaceEmbedder(context: Context) {

    companion object {
        private const val TAG = "FaceEmbedder"
        const val MODEL_ASSET = "mobilefacenet.tflite"

        fun l2normalise(v: FloatArray): FloatArray {
            var n = 0f
            for (x in v) n += x * x
            // The floor keeps an all-zero vector from dividing by zero, so it comes back as zeros
            // rather than NaN.
            val norm = sqrt(n).coerceAtLeast(1e-10f)
            return FloatArray(v.size) { v[it] / norm }
        }

        /** Cosine sim of two L2-normalised vectors == dot product; -1 if sizes differ. */
        fun cosine(a: FloatArray, b: FloatArray): Float {
            if (a.size != b.size) return -1f
            var s = 0f
            for (i in a.indices) s += a[i] * b[i]
            return s
        }

        /**
         * Only the asset's byte range inside the APK is mapped, and openFd needs the asset stored
         * uncompressed. The mapping stays valid after the stream and descriptor close.
         */
        private fun loadModelFile(context: Context, asset: String): MappedByteBuffer =
            context.assets.openFd(asset).use { fd ->
                FileInputStream(fd.fileDescriptor).use { fis ->
                    fis.channel.map(
                        FileChannel.MapMode.READ_ONLY,
                        fd.startOffset,
                        fd.declaredLength,
                    )
                }
            }
    }

    val inputSize: Int          // expected square side
    val embeddingDim: Int       // embedding length

    private var gpuDelegate: GpuDelegate? = null
    private val interpreter: Interpreter

    init {
        val model = loadModelFile(context, MODEL_ASSET)
        val opts = Interpreter.Options()
        val gpuOk = try {
            val compat = CompatibilityList()
            val supported = try { compat.isDelegateSupportedOnThisDevice } finally { compat.close() }
            if (supported) {
                gpuDelegate = GpuDelegate()
                opts.addDelegate(gpuDelegate!!)
                true
            } else {
                // A thread count is set only on the CPU path.
                opts.setNumThreads(4)
                false
            }
        } catch (t: Throwable) {
            Log.w(TAG, "GPU delegate unavailable, CPU: ${t.javaClass.simpleName}")
            // Releases a delegate created before the failure, so no native resources leak.
            gpuDelegate?.close(); gpuDelegate = null
            opts.setNumThreads(4)
            false
        }
        // If building the interpreter fails with the current options, close
        // whatever delegate exists and rebuild it CPU-only.
        val built: Interpreter = try {
            Interpreter(model, opts)
        } catch (t: Throwable) {
            Log.w(TAG, "interpreter build with GPU failed, retry CPU: ${t.javaClass.simpleName}")
            gpuDelegate?.close(); gpuDelegate = null
            // These are fresh options, because opts still refers to the closed delegate.
            val cpuOpts = Interpreter.Options().apply { setNumThreads(4) }
            Interpreter(model, cpuOpts)
        }
        interpreter = built

        val inShape = interpreter.getInputTensor(0).shape()  // (1,H,W,3)
        val outShape = interpreter.getOutputTensor(0).shape()  // (1,dim)
        // H is taken as the square side; 112 is used when the input shape has fewer than three
        // dimensions.
        inputSize = if (inShape.size >= 3) inShape[1] else 112
        // An output shape of (1, D) gives D.
        embeddingDim = outShape.last()
        Log.i(TAG, "MobileFaceNet loaded gpu=$gpuOk in=$inputSize dim=$embeddingDim")
    }

    /**
     * Embed one face crop. Returns an L2-normalised [embeddingDim] vector.
     * `faceBitmap` should be [inputSize]² (scaled here if not).
     */
    fun embed(faceBitmap: Bitmap): FloatArray {
        // An already sized crop is passed through unchanged; otherwise it is filtered down or up
        // to inputSize².
        val bmp = if (faceBitmap.width == inputSize && faceBitmap.height == inputSize)
            faceBitmap else Bitmap.createScaledBitmap(faceBitmap, inputSize, inputSize, true)

        val input = toInputBuffer(bmp)
        val output = Array(1) { FloatArray(embeddingDim) }
        interpreter.run(input, output)
        return l2normalise(output[0])
    }

    /** NHWC float32, normalised (px-127.5)/128, RGB order. */
    private fun toInputBuffer(bmp: Bitmap): ByteBuffer {
        // 4 bytes per float times 3 channels per pixel; inputSize 112 gives 150,528 bytes.
        val buf = ByteBuffer.allocateDirect(4 * inputSize * inputSize * 3)
            .order(ByteOrder.nativeOrder())
        val pixels = IntArray(inputSize * inputSize)
        // A stride of inputSize reads rows in order, matching the H-then-W layout of NHWC.
        bmp.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize)
        var i = 0
        for (y in 0 until inputSize) for (x in 0 until inputSize) {
            val p = pixels[i++]
            // Channel 255 maps to about 0.996 and 0 to about -0.996; alpha is dropped.
            buf.putFloat((((p shr 16) and 0xFF) - 127.5f) / 128f)
            buf.putFloat((((p shr 8) and 0xFF) - 127.5f) / 128f)
            buf.putFloat((((p) and 0xFF) - 127.5f) / 128f)
        }
        // Rewinding lets the interpreter read from position 0 after the puts advanced it.
        buf.rewind()
        return buf
    }

    /**
     * On-device self-benchmark. Runs three warm-up embeds, then times
     * [iters] embed() calls and logs "BENCH embed" with median/min/max
     * latency in ms. Failures are logged, not thrown.
     */
    fun selfBenchmark(iters: Int = 20) {
        try {
            val bmp = Bitmap.createBitmap(inputSize, inputSize, Bitmap.Config.ARGB_8888)
            // non-uniform opaque pixel pattern
            val px = IntArray(inputSize * inputSize) { i -> (i * 0x9E3779B1).toInt() or 0xFF000000.toInt() }
            bmp.setPixels(px, 0, inputSize, 0, 0, inputSize, inputSize)
            repeat(3) { embed(bmp) }                       // warm-up
            val t = LongArray(iters)
            for (i in 0 until iters) {
                // Integer division truncates to whole ms, so a sub-millisecond call records 0.
                val s = System.nanoTime(); embed(bmp); t[i] = (System.nanoTime() - s) / 1_000_000
            }
            t.sort()
            // iters 20 reports t[10], the upper middle. An iters of 0 or less throws here or at
            // allocation, and the catch below logs it.
            Log.i(TAG, "BENCH embed median=${t[iters / 2]}ms min=${t.first()}ms max=${t.last()}ms iters=$iters")
        } catch (t: Throwable) {
            Log.w(TAG, "selfBenchmark failed: ${t.javaClass.simpleName}")
        }
    }

    fun close() {
        // Each close is guarded separately, so a failing interpreter close still releases the
        // delegate. The interpreter closes first because it uses the delegate.
        try { interpreter.close() } catch (_: Throwable) {}
        try { gpuDelegate?.close() } catch (_: Throwable) {}
        gpuDelegate = null
    }
}
