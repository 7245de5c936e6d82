/*
 * Disposal handle that marks setup closed by calling setSetupOpen(false).
 */
package online.telderia.floravivo

import androidx.compose.runtime.DisposableEffectResult

class SetupClosedOnDispose(private val vm: FloraViewModel) : DisposableEffectResult {
    override fun dispose() = vm.setSetupOpen(false)
}
