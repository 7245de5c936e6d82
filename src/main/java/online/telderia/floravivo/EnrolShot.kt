/*
 * Takes one owner enrolment shot and commits it, re-checking the coroutine and the ticket after
 * each Default-dispatched step because either may have been stopped meanwhile. A shot is reported
 * as captured only when the commit returned true and the profile version still matches the one
 * read before capture. Every outcome is reported through onResult with the current shot count.
 */
package online.telderia.floravivo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import online.telderia.floravivo.face.FaceRecognizer
import online.telderia.floravivo.face.FaceVision

/**
 * Camera shot → embed → commit. The capture and the commit run on Default;
 * [onResult] gets `(ok, message, totalShots)`.
 */
internal suspend fun FloraViewModel.enrolShot(
    ticket: StoppableWork.Ticket,
    r: FaceRecognizer,
    v: FaceVision,
    onResult: (ok: Boolean, message: String, totalShots: Int) -> Unit,
) {
    try {
        // Profile version before the shot, so a reset during capture is detected.
        val profileGeneration = r.profileVersion
        val (shot, msg) = withContext(Dispatchers.Default) {
            stoppableWork.requireCurrent(ticket)
            v.captureEnrolmentShot()
        }
        // Capture may take a while, so cancellation and a replaced ticket are checked again before
        // its result is used.
        currentCoroutineContext().ensureActive()
        stoppableWork.requireCurrent(ticket)
        if (shot == null) {
            stoppableWork.guarded(ticket) {
                onResult(false, msg, r.shotCount())
                convLog.event("owner_enrol", "ok=false shots=${r.shotCount()}")
            }
            return
        }

        val ok = withContext(Dispatchers.Default) {
            stoppableWork.guarded(ticket) {
                r.commitOwnerShot(shot, profileGeneration)
            }
        }
        currentCoroutineContext().ensureActive()
        stoppableWork.requireCurrent(ticket)
        // The version is compared again because a reset can land between the commit and this
        // check; a false commit also takes the else branch.
        if (ok && profileGeneration == r.profileVersion) {
            stoppableWork.guarded(ticket) {
                // Marks the owner as seen now.
                ownerSeenAt = Clocks.elapsed()
                update { it.copy(faceEnrolled = r.isEnrolled()) }
                onResult(true, "Captured shot ${r.shotCount()}", r.shotCount())
                convLog.event("owner_enrol", "ok=true shots=${r.shotCount()}")
            }
        } else {
            stoppableWork.guarded(ticket) {
                onResult(
                    false,
                    "Your face profile was reset during capture. Capture again.",
                    r.shotCount(),
                )
            }
        }
    } finally {
        // Runs on every exit, including cancellation and thrown exceptions, so the enrolling flag
        // is always cleared.
        enrolling.set(false)
    }
}
