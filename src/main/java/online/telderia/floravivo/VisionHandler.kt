/*
 * Relays every FaceRecognizer.Result to PerceptionService.onVision, so the service can be
 * registered as a result callback.
 */
package online.telderia.floravivo

import online.telderia.floravivo.face.FaceRecognizer

class VisionHandler(private val receiver: PerceptionService) :
    (FaceRecognizer.Result) -> Unit {
    override fun invoke(result: FaceRecognizer.Result) {
        receiver.onVision(result)
    }
}
