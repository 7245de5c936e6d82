package online.telderia.floravivo.face

import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** Resumes or cancels with the provider. */
private class ProviderResumer(
    private val cont: CancellableContinuation<ProcessCameraProvider>,
    private val future: ListenableFuture<ProcessCameraProvider>,
) : Runnable {
    override fun run() {
        try {
            // If get() throws because the future failed or was cancelled, that exception cancels
            // the waiting coroutine instead of resuming it.
            cont.resume(future.get())
        } catch (retrieval: Exception) {
            // Cancel only a continuation that is still waiting.
            if (cont.isActive) {
                cont.cancel(retrieval)
            }
        }
    }
}
