/*
 * Capture step of auto-enrolment: checks the origin ticket, then returns one enrolment shot from
 * the face vision.
 */
package online.telderia.floravivo

import online.telderia.floravivo.face.FaceVision

// Body of the capture step in FloraViewModel.autoEnrol.
internal class FloraViewModelAutoEnrolCapture(
    private val model: FloraViewModel,
    private val origin: StoppableWork.Ticket,
    private val vision: FaceVision,
) {
    suspend operator fun invoke(): Pair<FloatArray?, String> {
        // Runs first, so captureEnrolmentShot is only reached once this check returns.
        model.stoppableWork.requireCurrent(origin)
        return vision.captureEnrolmentShot()
    }
}
