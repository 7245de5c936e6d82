package online.telderia.floravivo.face

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job

/**
 * Cancels the scope's job and waits for it to finish.
 */
internal suspend fun FaceVision.closeScope() {
    // Joining waits for children to finish cancelling before this returns.
    scope.coroutineContext.job.cancelAndJoin()
}
