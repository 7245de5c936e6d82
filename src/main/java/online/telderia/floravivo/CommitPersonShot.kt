/*
 * Commits a face feature array for a named enrol target through the recognizer, guarded by the
 * stoppable-work ticket.
 */
package online.telderia.floravivo

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

import online.telderia.floravivo.face.FaceRecognizer

internal suspend fun FloraViewModel.commitPersonShot(
    origin: StoppableWork.Ticket,
    recognizer: FaceRecognizer,
    target: FloraViewModel.EnrolTarget.Named,
    profileVersion: Long,
    fs: FloatArray,
) {
    coroutineContext.ensureActive()
    stoppableWork.guarded(origin) {
        if (!recognizer.commitPersonShot(target.name, fs, target.trusted, profileVersion)) {
            // A false return from the recognizer is raised as CancellationException, so callers
            // handle it as cancellation.
            throw CancellationException("Face profile reset")
        }
    }
}
