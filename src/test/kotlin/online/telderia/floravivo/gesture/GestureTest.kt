package online.telderia.floravivo.gesture

import android.graphics.Bitmap
import android.os.Looper
import com.google.mediapipe.framework.image.MPImage
import java.time.Duration
import java.util.concurrent.Executors
import online.telderia.floravivo.Gesture
import online.telderia.floravivo.GestureFuse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GestureTest {
    /** Runs hand frames through the source, as the face loop submits them, and the fuse, as the service reacts. */
    private fun gestures(signals: List<HandGestureSource.Signal>): List<Gesture> {
        val fuse = GestureFuse()
        val fired = mutableListOf<Gesture>()
        val queue = ArrayDeque(signals)
        val worker = Executors.newSingleThreadExecutor()
        val engine = object : HandGestureSource.Engine {
            override fun recognize(image: MPImage, timestampMs: Long) = queue.removeFirst()
            override fun close() {}
        }
        val source = HandGestureSource(RuntimeEnvironment.getApplication(), { s ->
            fuse.onFrame(s.handX, s.thumbsScore)?.let { fired += it }
        }, worker, { engine }, { it.copy(Bitmap.Config.ARGB_8888, false) })
        val frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        repeat(signals.size) {
            source.submit(frame)
            worker.submit {}.get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        }
        source.close()
        return fired
    }

    @Test fun thumbsUpHeldFiresOnce() {
        val held = List(5) { HandGestureSource.Signal(0.5f, 0.9f) }
        assertEquals(listOf(Gesture.THUMBS_UP), gestures(held))
    }

    @Test fun handWavedSideToSideFiresWave() {
        val xs = listOf(0.3f, 0.6f, 0.3f, 0.6f, 0.3f)
        assertEquals(listOf(Gesture.WAVE), gestures(xs.map { HandGestureSource.Signal(it, 0f) }))
        // A hand that only drifts one way, or no hand at all, is no gesture.
        assertEquals(emptyList<Gesture>(), gestures(listOf(0.2f, 0.3f, 0.4f, 0.5f).map { HandGestureSource.Signal(it, 0.1f) }))
        // Small jitters on a drift turn only when far enough from the furthest point reached.
        assertEquals(emptyList<Gesture>(), gestures(listOf(0.1f, 0.2f, 0.5f, 0.47f, 0.56f, 0.46f).map { HandGestureSource.Signal(it, 0.1f) }))
        assertEquals(emptyList<Gesture>(), gestures(List(4) { HandGestureSource.Signal(null, 0.9f) }))
    }
}
