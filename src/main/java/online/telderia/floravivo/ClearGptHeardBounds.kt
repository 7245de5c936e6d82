/*
 * Disposal hook for a DisposableEffect: when the effect leaves composition, it resets the given
 * bounds state to null.
 */
package online.telderia.floravivo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

private class ClearGptHeardBounds(
    private val gptHeardBounds: MutableState<Rect?>
) : DisposableEffectResult {
    override fun dispose() {
        gptHeardBounds.value = null
    }
}
