/*
 * Disposal handle that calls detachEnrolPreview on the view model when disposed.
 */
package online.telderia.floravivo

import androidx.compose.runtime.DisposableEffectResult

class EnrolPreviewDetachOnDispose(private val vm: FloraViewModel) : DisposableEffectResult {
    override fun dispose() = vm.detachEnrolPreview()
}
