/*
 * Closes the wrapped worker when Compose disposes the effect that returned it.
 */
package online.telderia.floravivo

import androidx.compose.runtime.DisposableEffectResult

internal class PdfWorkerDisposable(private val worker: PdfPageWorker<*, *>) : DisposableEffectResult {
    override fun dispose() {
        worker.close()
    }
}
