package online.telderia.floravivo.guard

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.delay

/**
 * A live look through the camera: small JPEG frames, about one a second, handed to [upload] while
 * the capture stays current. Returns how many frames were sent.
 */
class GuardPreviewCapture(private val app: Context) {

    suspend fun capture(
        owner: LifecycleOwner,
        front: Boolean,
        current: () -> Boolean,
        upload: suspend (ByteArray, Int, () -> Boolean) -> Unit,
    ): Int {
        val camera = GuardPhotoCapture(app)
        return camera.withCamera(owner, front, current) { capture ->
            var sent = 0
            while (current() && sent < MAX_FRAMES) {
                val frame = camera.shot(capture, FRAME_DIMENSION, 60, FRAME_BYTES)
                if (frame != null && current()) upload(frame, sent++, current)
                delay(FRAME_GAP_MS)
            }
            sent
        }
    }

    companion object {
        private const val FRAME_DIMENSION = 480
        private const val FRAME_BYTES = 96 * 1024
        private const val FRAME_GAP_MS = 1_000L
        /** Ten minutes at one frame a second: the lease never lasts longer. */
        private const val MAX_FRAMES = 600
    }
}
