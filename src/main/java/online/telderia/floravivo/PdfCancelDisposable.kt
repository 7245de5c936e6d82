/*
 * Runs the given cancel callback when Compose disposes the effect.
 */
package online.telderia.floravivo

import androidx.compose.runtime.DisposableEffectResult

class PdfCancelDisposable(private val cancel: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        cancel()
    }
}
