package online.telderia.floravivo.gesture

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.gesturerecognizer.GestureRecognizer
import com.google.mediapipe.tasks.vision.gesturerecognizer.GestureRecognizerResult
import online.telderia.floravivo.BuildConfig
import online.telderia.floravivo.Clocks
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * The on-device **hand cue source**: MediaPipe's prebuilt **GestureRecognizer**
 * (`gesture_recognizer.task`), run in VIDEO mode on one hand.
 *
 * The model is told [FRAME_ROTATION_DEG], since the snapshot frame is
 * delivered rotated; [Signal.handX] therefore comes back upright.
 *
 * The cue is the pointing hand's normalised x — wrist, landmark 0.
 * [Signal.thumbsScore] rides along.
 *
 * Every failure degrades to inert cues: a [dead] source stops recognizing.
 *
 * @param onSignal delivered on the MAIN thread, only while open.
 */
class HandGestureSource(
    private val context: Context,
    private val onSignal: (Signal) -> Unit,
    private val executor: ExecutorService,
    private val engineFactory: (() -> Engine)?,
    private val copyFrame: (Bitmap) -> Bitmap,
) {

    /** Where the pointing hand is, and how strongly it shows a thumbs-up. */
    data class Signal(
        /** Wrist x normalised 0..1, or null when no hand is seen. */
        val handX: Float?,
        /** Thumbs-up score 0..1 (0 when none). */
        val thumbsScore: Float,
    )

    interface Engine {
        fun recognize(image: MPImage, timestampMs: Long): Signal
        fun close()
    }

    @Volatile private var closed = false
    @Volatile private var dead = false

    /** One inference at a time; frames arriving while busy are dropped. */
    private val busy = AtomicBoolean(false)

    /** Clock of the last run — the interval gate. Starts far negative, not 0,
     *  so the first frame passes the gate whatever the clock's origin. */
    @Volatile private var lastRunAt = Long.MIN_VALUE / 4

    /** Run cadence (ms) while looking for a hand vs while the last run saw one. */
    var discoveryIntervalMs = 400L
    var activeIntervalMs = 120L
    @Volatile private var handRecently = false
    private var engine: Engine? = null

    /** Strictly increasing `recognizeForVideo` timestamp: uptime ms, floored
     *  at last+1 since MediaPipe rejects repeated timestamps. */
    private var lastVideoTs = -1L
    private var lastLogAt = Long.MIN_VALUE / 4

    /**
     * The default executor has a single thread, which keeps engine and lastVideoTs on one thread
     * without locks.
     */
    constructor(context: Context, onSignal: (Signal) -> Unit) : this(
        context, onSignal, Executors.newSingleThreadExecutor(), null, { ownCopy(it) },
    )

    /** [frame] is borrowed; the worker gets its own copy. */
    fun submit(frame: Bitmap) {
        if (closed || dead) return
        val now = Clocks.elapsed()
        val interval = if (handRecently) activeIntervalMs else discoveryIntervalMs
        // The interval gate is checked before the busy flag, and lastRunAt moves only once the
        // flag is won. A frame that comes too early or finds a run in flight is dropped and leaves
        // the gate unchanged.
        if (now - lastRunAt < interval || !busy.compareAndSet(false, true)) return
        lastRunAt = now
        val copy = try { copyFrame(frame) } catch (_: Throwable) { null }
            ?: run { busy.set(false); return }
        // OWNERSHIP CONTRACT — every failure path after `copy` exists must
        // recycle it; the supplied (borrowed) frame is NEVER touched here.
        if (copy === frame) { busy.set(false); return }
        try {
            executor.execute { process(copy) }
        } catch (_: Throwable) {
            // Worker dead (shutdown race / rejected) — still OUR copy.
            recycleQuietly(copy)
            busy.set(false)
        }
    }

    private fun process(copy: Bitmap) {
        // `copy` is recycled here on every path that doesn't reach
        // recognizeOwned; once handed to it, it is no longer recycled here.
        var owned: Bitmap? = copy
        try {
            if (closed) return
            val eng = engine ?: create() ?: return
            // Cleared before the hand-off, so the finally does not recycle a bitmap that
            // recognizeOwned now answers for.
            owned = null
            val signal = recognizeOwned(eng, copy)
            // Set on the worker before the post, so the next submit already uses activeIntervalMs
            // while a hand is in view.
            handRecently = signal.handX != null
            ContextCompat.getMainExecutor(context).execute {
                // Checked again on the main thread, because close() can land between the post and
                // its run.
                if (!closed) onSignal(signal)
            }
        } catch (t: Throwable) {
            // Any throw makes the source dead for good, and every later submit returns at once.
            dead = true
            Log.w(TAG, "gesture inference failed — gesture cues inert: ${t.javaClass.simpleName}")
        } finally {
            owned?.let { recycleQuietly(it) }
            busy.set(false)
        }
    }

    /** Wraps [owned] in an MPImage and runs [eng] on it. If the MPImage
     *  can't be built, [owned] is recycled before rethrowing; the MPImage
     *  is closed on every path by the finally. */
    private fun recognizeOwned(eng: Engine, owned: Bitmap): Signal {
        val mp = try {
            BitmapImageBuilder(owned).build()
        } catch (t: Throwable) {
            // MPImage never existed — the bitmap is still ours to recycle.
            recycleQuietly(owned); throw t
        }
        try {
            // Example: uptime 5000 with lastVideoTs 5000 gives 5001, so two runs within the same
            // millisecond still count up.
            val ts = maxOf(SystemClock.uptimeMillis(), lastVideoTs + 1L)
            lastVideoTs = ts
            return eng.recognize(mp, ts)
        } finally {
            // A failure to close is swallowed so the signal still returns.
            try { mp.close() } catch (_: Throwable) {}
        }
    }

    private fun create(): Engine? {
        return try {
            (engineFactory ?: ::createMediaPipe).invoke().also { engine = it }
        } catch (t: Throwable) {
            // A load failure leaves the cues inert with a grep-able reason.
            dead = true
            Log.w(TAG, "GestureRecognizer load failed — gesture cues inert: ${t.javaClass.simpleName}")
            null
        }
    }

    /**
     * Dev-build bench: runs one frame ([image], or a blank 640x480 when null)
     * through the engine on the worker, logs load and inference times, and
     * publishes the signal the same way a live frame would.
     */
    fun selfTest(image: Bitmap?) {
        if (!BuildConfig.DEBUG) return
        executor.execute {
            val frame = image ?: Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
            val source = "${frame.width}x${frame.height}" + (if (image == null) " blank" else " pushed")
            val t0 = SystemClock.uptimeMillis()
            // Recycled on every path that doesn't reach recognizeOwned.
            var owned: Bitmap? = frame
            try {
                if (closed) return@execute
                // A load failure here also sets dead, which stops live frames as well.
                val eng = engine ?: create()
                if (eng == null) {
                    Log.w(TAG, "GESTURE BENCH: FAIL (recognizer load — see load-failed line above)")
                    return@execute
                }
                val t1 = SystemClock.uptimeMillis()
                owned = null
                val signal = recognizeOwned(eng, frame)
                // loadMs includes model creation only when this call created the engine. Otherwise
                // it covers just the closed and engine checks.
                val loadMs = t1 - t0
                val inferMs = SystemClock.uptimeMillis() - t1
                val hand = signal.handX != null
                val x = signal.handX?.let { "%.2f".format(it) } ?: "-"
                val thumbs = "%.2f".format(signal.thumbsScore)
                Log.i(TAG, "GESTURE BENCH ok load=${loadMs}ms infer=${inferMs}ms " +
                    "hand=$hand x=$x thumbs=$thumbs ($source)")
                ContextCompat.getMainExecutor(context).execute {
                    if (!closed) onSignal(signal)
                }
            } catch (t: Throwable) {
                Log.w(TAG, "GESTURE BENCH: FAIL ${t.javaClass.simpleName}")
            } finally {
                owned?.let { recycleQuietly(it) }
            }
        }
    }

    fun close() {
        if (closed) return
        closed = true
        // Closing the engine is queued on the worker, behind any queued process or selfTest, so
        // the engine is only ever touched from that thread. shutdown() still lets queued tasks
        // finish.
        try { executor.execute { try { engine?.close() } catch (_: Throwable) {}; engine = null } }
        catch (_: Throwable) {}
        executor.shutdown()
    }

    private fun parse(result: GestureRecognizerResult): Signal {
        // Only the first hand is read. abs() <= MAX_VALUE is false for NaN and infinities, so a
        // non-finite x counts as no hand. A finite x is clamped, so 1.03 becomes 1.0.
        val hand = result.landmarks().firstOrNull()
            ?.getOrNull(WRIST_LANDMARK)
            ?.x()
            ?.takeIf { abs(it) <= Float.MAX_VALUE }
            ?.coerceIn(0f, 1f)
        // Thumbs score only matters while a hand is present (keeps one number).
        val thumbs = hand?.let { _ ->
            result.gestures().firstOrNull().orEmpty()
                .firstOrNull { it.categoryName() == THUMB_UP_CATEGORY }
                ?.score()
                ?.takeIf { abs(it) <= Float.MAX_VALUE }
                ?.coerceIn(0f, 1f) ?: 0f
        } ?: 0f
        return Signal(hand, thumbs)
    }

    /** The real engine over GestureRecognizer.createFromOptions. */
    private inner class MediaPipeEngine(
        private val rec: GestureRecognizer,
    ) : Engine {
        /**
         * Built once and reused for every frame.
         */
        private val processingOptions = ImageProcessingOptions.builder()
            .setRotationDegrees(FRAME_ROTATION_DEG)
            .build()

        override fun recognize(image: MPImage, timestampMs: Long): Signal {
            val result = rec.recognizeForVideo(image, processingOptions, timestampMs)
            return parse(result)
        }

        override fun close() = rec.close()
    }

    private fun createMediaPipe(): Engine {
        val t0 = SystemClock.uptimeMillis()
        // VIDEO mode is why timestamps must increase. With one hand allowed, parse's firstOrNull
        // sees the only hand.
        val options = GestureRecognizer.GestureRecognizerOptions.builder()
            .setBaseOptions(
                BaseOptions.builder()
                    .setModelAssetPath(MODEL_ASSET)
                    .build(),
            )
            .setRunningMode(RunningMode.VIDEO)
            .setNumHands(1)
            .build()
        val rec = GestureRecognizer.createFromOptions(context, options)
        Log.i(TAG, "GestureRecognizer loaded ($MODEL_ASSET) in ${SystemClock.uptimeMillis() - t0}ms")
        return MediaPipeEngine(rec)
    }


    private companion object {
        const val TAG = "FloraGesture"
        const val MODEL_ASSET = "gesture_recognizer.task"
        const val LOG_MIN_GAP_MS = 1_000L
        /** Landmark 0 is the wrist — the one coordinate the rail needs. */
        const val WRIST_LANDMARK = 0
        const val THUMB_UP_CATEGORY = "Thumb_Up"

        /** The snapshot frame is delivered rotated; the model is told so,
         *  in degrees (MediaPipe Tasks' ImageProcessingOptions unit). */
        const val FRAME_ROTATION_DEG = 180

        /** Owns the snapshot before inference: a copy in the frame's own
         *  config (ARGB_8888 when unknown), so the model never reads the
         *  borrowed frame. */
        fun ownCopy(frame: Bitmap): Bitmap =
            frame.copy(frame.config ?: android.graphics.Bitmap.Config.ARGB_8888, false)

        fun recycleQuietly(b: Bitmap) { try { b.recycle() } catch (_: Throwable) {} }
    }
}
