/*
 * Disposal handle that calls clearLoadedMemoryFacts on the view model when disposed.
 */
package online.telderia.floravivo

import androidx.compose.runtime.DisposableEffectResult

class MemoryFactsClearOnDispose(private val vm: FloraViewModel) : DisposableEffectResult {
    override fun dispose() = vm.clearLoadedMemoryFacts()
}
