package online.telderia.floravivo

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import online.telderia.floravivo.face.FaceVision
import online.telderia.floravivo.face.RearCapture

/**
 * Captures one world-camera shot, as long as the ordinary camera request
 * is still current.
 */
internal suspend fun FloraViewModel.captureWorldShot(
    origin: OrdinaryCameraRequests.Ticket,
    vision: FaceVision,
    service: PerceptionService,
    useFront: Boolean,
): RearCapture.Shot? {
    // Cancellation and request currency are both checked before the capture starts, so a cancelled
    // or superseded request never reaches the camera.
    coroutineContext.ensureActive()
    ordinaryCameraRequests.requireCurrent(origin)
    return vision.captureWorldFrame(service, useFront)
}
