/*
 * Commit step of auto-enrolment: stores the given embedding as an owner shot under the profile
 * version, inside stoppableWork.guarded for the origin ticket.
 */
package online.telderia.floravivo

import online.telderia.floravivo.face.FaceRecognizer

// Body of the commit step in FloraViewModel.autoEnrol.
internal class FloraViewModelAutoEnrolKept(
    private val model: FloraViewModel,
    private val origin: StoppableWork.Ticket,
    private val recognizer: FaceRecognizer,
    private val emb: FloatArray,
    private val profileVersion: Long,
) {
    suspend operator fun invoke(): Boolean =
        model.stoppableWork.guarded(origin) {
            recognizer.commitOwnerShot(emb, profileVersion)
        }
}
