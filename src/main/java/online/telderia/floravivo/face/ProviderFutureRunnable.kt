package online.telderia.floravivo.face

import androidx.camera.lifecycle.ProcessCameraProvider

import com.google.common.util.concurrent.ListenableFuture

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes [cont] with the camera provider from [future]. If getting it fails, [cont] is cancelled
 * with that error while it is still active.
 */
internal class ProviderFutureRunnable(
    private val cont: CancellableContinuation<ProcessCameraProvider>,
    private val future: ListenableFuture<ProcessCameraProvider>,
) : Runnable {
    override fun run() {
        try {
            // get() blocks until the future completes, so this should run only after completion.
            cont.resume(future.get())
        } catch (e: Exception) {
            // A continuation that was already cancelled or resumed is left alone.
            if (cont.isActive) cont.cancel(e)
        }
    }
}
