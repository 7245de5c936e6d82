package online.telderia.floravivo

import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import online.telderia.floravivo.face.RearCapture

/**
 * Writes the shot's JPEG bytes to a file, guarded by the ordinary camera
 * request that asked for it.
 */
internal suspend fun FloraViewModel.writeShownWorldFile(
    origin: OrdinaryCameraRequests.Ticket,
    shot: RearCapture.Shot,
): File? {
    // Cancellation is checked before the write, which runs inside the guard tied to the
    // originating request.
    coroutineContext.ensureActive()
    return ordinaryCameraRequests.guarded(origin) {
        writeWorldFrame(shot.jpegBytes)
    }
}
