package online.telderia.floravivo.face

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** Runs the block on the main thread, then resumes the session. */
private class MainBlockRunner(
    private val cont: CancellableContinuation<Any?>,
    private val block: () -> Any?,
) : Runnable {
    override fun run() {
        try {
            // Throwable is caught, so errors thrown by block also cancel the waiting session.
            cont.resume(block())
        } catch (failure: Throwable) {
            // Cancel only a continuation that is still waiting.
            if (cont.isActive) {
                cont.cancel(failure)
            }
        }
    }
}
