package online.telderia.floravivo.face

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Base64
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Resumes with [image]. If the continuation is cancelled and the image is never delivered, the
 * cancellation handler closes it so the frame does not leak.
 */
fun CancellableContinuation<ImageProxy>.resumeRearImage(image: ImageProxy) {
    // If cancellation wins the race, the handler receives the image that was never delivered and
    // closes it, releasing the camera buffer.
    resume(image) { _, undelivered, _ -> undelivered.close() }
}

/**
 * Runs [block] on [main] and resumes with its result or failure. Skipped when the caller is no longer
 * active by the time it runs.
 */
suspend inline fun <T> runOnMain(
    main: Executor,
    crossinline block: () -> T,
): T =
    suspendCancellableCoroutine { cont ->
        main.execute {
            // A cancelled caller means block never runs, so its side effects do not happen after
            // cancellation.
            if (!cont.isActive) return@execute
            // runCatching turns an exception thrown by block into a failed resume for the
            // suspended caller.
            cont.resumeWith(runCatching(block))
        }
    }

/**
 * Captures hi-res stills from a camera (the rear one by default) with CameraX.
 * The camera is bound only for the duration of a capture and its use cases are
 * unbound again in `finally`.
 *
 * The decoded bitmap is rotated upright in-pipeline, so the returned [Shot]
 * bytes and dims share one coordinate space.
 */
class RearCapture(
    private val context: Context,
    private val main: Executor,
    camera: (suspend () -> CaptureCamera)?,
    shoot: (suspend (ImageCapture) -> ImageProxy?)?,
) {

    constructor(context: Context) : this(context, ContextCompat.getMainExecutor(context), null, null)

    /** Encoded shot: base64 text, raw JPEG bytes and pixel dimensions. */
    data class Shot(
        val base64: String,
        val jpegBytes: ByteArray,
        val width: Int,
        val height: Int,
    )

    // Dedicated single-thread executor for the capture callbacks, so they
    // don't run on the main thread.
    private val captureExecutor = java.util.concurrent.Executors.newSingleThreadExecutor()

    // Camera source and shutter; default to the process camera provider and
    // a real ImageCapture shot.
    private val camera: suspend () -> CaptureCamera = camera ?: { ProviderCamera(awaitProvider()) }

    private val shoot: suspend (ImageCapture) -> ImageProxy? = shoot ?: { takePicture(it) }

    /**
     * Shoot one hi-res still. Returns null on any failure, or when the display
     * rotation changed while the shot was taken.
     */
    suspend fun captureRearJpegBase64(
        owner: LifecycleOwner,
        maxSide: Int = 1024,
        jpegQuality: Int = 80,
        selector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA,
    ): Shot? {
        val cameraProvider = try {
            camera()
        } catch (e: CancellationException) {
            // This must come before the `Exception` catch; kotlinx's CancellationException is this
            // type, so cancellation keeps propagating instead of turning into a null result.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "camera provider failed: ${e::class.java.simpleName}")
            return null
        }

        val capture = ImageCapture.Builder()
            .setTargetRotation(cameraDisplayRotation(context))
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()

        return try {
            withMain {
                // Binding runs on the main executor; earlier bindings are cleared first.
                cameraProvider.unbindAll()
                cameraProvider.bind(owner, selector, capture)
            }
            // Freshen the rotation pre-shot from the live display.
            val rotation = withMain {
                val r = cameraDisplayRotation(context)
                capture.targetRotation = r
                r
            }

            val image = shoot(capture) ?: return null
            image.use { proxy ->
                // Drop the frame if the display rotated while it was taken.
                if (rotation != cameraDisplayRotation(context)) return null
                val bitmap = proxyToUprightBitmap(proxy) ?: return null
                val bmp = downscale(bitmap, maxSide)
                val jpeg = encodeJpeg(bmp, jpegQuality)
                // NO_WRAP keeps the base64 text on a single line.
                Shot(Base64.encodeToString(jpeg, Base64.NO_WRAP), jpeg, bmp.width, bmp.height)
            }
        } catch (e: CancellationException) {
            throw e // don't swallow coroutine cancellation
        } catch (e: Exception) {
            Log.w(TAG, "rear capture failed: ${e::class.java.simpleName}")
            null
        } finally {
            // This runs on every exit, including the early null returns above and cancellation, so
            // the capture use case never stays bound.
            releaseOwned(cameraProvider, capture)
        }
    }

    /**
     * Shoots up to [maxShots] stills in ONE camera session, with a live
     * viewfinder in [previewView] when one is given. Each upright frame is
     * passed to [onShot]; frames it accepts count as good, and the session
     * ends early once [wantGood] are reached. [gapMs] is the pause between
     * shots. Returns the number of accepted shots. The camera is unbound in
     * the `finally`.
     */
    suspend fun captureEnrolmentSession(
        owner: LifecycleOwner,
        selector: CameraSelector,
        previewView: PreviewView?,
        maxShots: Int,
        wantGood: Int,
        gapMs: Long,
        onShot: suspend (Bitmap) -> Boolean,
    ): Int {
        val cameraProvider = try {
            camera()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "enrol camera provider failed: ${e::class.java.simpleName}")
            return 0
        }
        val capture = ImageCapture.Builder()
            .setTargetRotation(cameraDisplayRotation(context))
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()
        // Assigned in the bind block when a viewfinder is attached.
        var preview: androidx.camera.core.Preview? = null

        var good = 0
        try {
            withMain {
                cameraProvider.unbindAll()
                preview = previewView?.let { view ->
                    Preview.Builder()
                        .setTargetRotation(cameraDisplayRotation(context))
                        .build()
                        .also { it.setSurfaceProvider(view.surfaceProvider) }
                }
                if (preview != null) {
                    // Both use cases bound — the viewfinder streams during the gaps.
                    cameraProvider.bind(owner, selector, capture, checkNotNull(preview))
                } else {
                    cameraProvider.bind(owner, selector, capture)
                }
            }
            // With maxShots ≤ 0 the loop never runs and 0 is returned; with wantGood ≤ 0 it breaks
            // at once.
            for (attempt in 1..maxShots) {
                if (good >= wantGood) break
                val rotation = withMain {
                    val r = cameraDisplayRotation(context)
                    capture.targetRotation = r
                    preview?.targetRotation = r
                    r
                }
                // A null shot, a rotated frame and a failed decode all use up an attempt and skip
                // the gap delay.
                val image = shoot(capture) ?: continue
                // Drop the frame if the display rotated while it was taken.
                if (rotation != cameraDisplayRotation(context)) {
                    image.close()
                    continue
                }
                // The proxy is closed even when decoding throws.
                val bmp = try { proxyToUprightBitmap(image) } finally { image.close() }
                if (bmp == null) continue // non-JPEG or decode failure — retry
                // Checking again here avoids waiting gapMs after the last needed shot.
                if (onShot(bmp)) good++
                if (good >= wantGood) break
                kotlinx.coroutines.delay(gapMs)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "enrol session failed: ${e::class.java.simpleName}")
        } finally {
            // Only the use cases that were actually built are unbound.
            val useCases = listOfNotNull<UseCase>(capture, preview)
                .toTypedArray()
            releaseOwned(cameraProvider, *useCases)
        }
        return good
    }

    fun close() {
        // The capture thread outlives this object until shutdown; queued callbacks still run.
        captureExecutor.shutdown()
    }

    private suspend fun awaitProvider(): ProcessCameraProvider =
        suspendCancellableCoroutine { cont ->
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener(
                {
                    try {
                        val provider = future.get()
                        // The listener can fire after cancellation; the isActive check stops a
                        // resume of a continuation that is no longer waiting.
                        if (cont.isActive) cont.resume(provider)
                    } catch (e: Exception) {
                        if (cont.isActive) cont.resumeWithException(e)
                    }
                },
                ContextCompat.getMainExecutor(context),
            )
        }

    private suspend fun <T> withMain(block: () -> T): T = runOnMain(main, block)

    /** Unbinds [useCases] on the main executor, even when the caller is cancelled. */
    private suspend fun releaseOwned(camera: CaptureCamera, vararg useCases: UseCase) {
        try {
            // NonCancellable lets the unbind still suspend onto the main executor when the caller
            // is already cancelled.
            withContext(NonCancellable) {
                runOnMain(main) { camera.unbind(*useCases) }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "release capture camera failed: ${e::class.java.simpleName}")
        }
    }

    private suspend fun takePicture(capture: ImageCapture): ImageProxy? =
        suspendCancellableCoroutine { cont ->
            try {
                capture.takePicture(
                    captureExecutor,
                    object : ImageCapture.OnImageCapturedCallback() {
                        override fun onCaptureSuccess(image: ImageProxy) {
                            // No one will receive the image once the coroutine is gone, so it is
                            // closed here.
                            if (cont.isActive) cont.resumeRearImage(image) else image.close()
                        }

                        override fun onError(exception: ImageCaptureException) {
                            Log.w(TAG, "capture error: ${exception.imageCaptureError}")
                            // Capture errors resume with null, so the caller sees a skipped shot
                            // rather than an exception.
                            if (cont.isActive) cont.resume(null)
                        }
                    },
                )
            } catch (e: Exception) {
                Log.w(TAG, "takePicture threw: ${e::class.java.simpleName}")
                if (cont.isActive) cont.resume(null)
            }
        }

    /**
     * [ImageProxy] (JPEG plane) → upright bitmap. Rotated BEFORE encode so the
     * shipped bytes and its dims are both in display space.
     */
    private fun proxyToUprightBitmap(image: ImageProxy): Bitmap? = runCatching {
        val buffer = image.planes[0].buffer
        // The JPEG plane holds the whole encoded file, copied out before decoding.
        val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
        val raw = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: return null
        val rotation = image.imageInfo.rotationDegrees
        if (rotation == 0) raw else {
            // With 90 degrees, a 4000x3000 frame becomes 3000x4000, matching the display
            // orientation.
            val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
            Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
        }
    }.getOrElse {
        Log.w(TAG, "decode rear frame failed: ${it::class.java.simpleName}")
        null
    }

    companion object {
        private const val TAG = "RearCapture"

        /** Downscale so the long edge is ≤ [maxSide] (never upscale). */
        fun downscale(src: Bitmap, maxSide: Int): Bitmap {
            val long = maxOf(src.width, src.height)
            // A maxSide of zero or less turns scaling off.
            if (long <= maxSide || maxSide <= 0) return src
            val ratio = maxSide.toFloat() / long
            // Example: 4000x3000 with maxSide 1024 gives a ratio of 0.256 and 1024x768. A 5000x3
            // image would round its height to 0, so it is held at 1.
            val w = (src.width * ratio).toInt().coerceAtLeast(1)
            val h = (src.height * ratio).toInt().coerceAtLeast(1)
            return Bitmap.createScaledBitmap(src, w, h, true)
        }

        fun encodeJpeg(bmp: Bitmap, quality: Int): ByteArray =
            ByteArrayOutputStream().also { out ->
                bmp.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(1, 100), out)
            }.toByteArray()

        /**
         * Scale an UPRIGHT bitmap to a [Shot]. Returns null for a null bitmap
         * or on any failure.
         */
        fun shotFromBitmap(src: Bitmap?, maxSide: Int = 1024, jpegQuality: Int = 80): Shot? {
            src ?: return null
            return runCatching {
                val bmp = downscale(src, maxSide)
                val jpeg = encodeJpeg(bmp, jpegQuality)
                Shot(Base64.encodeToString(jpeg, Base64.NO_WRAP), jpeg, bmp.width, bmp.height)
            }.getOrElse {
                Log.w(TAG, "shotFromBitmap failed: ${it::class.java.simpleName}")
                null
            }
        }
    }
}
