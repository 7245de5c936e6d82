/*
 * When its DisposableEffect is disposed, clears the shared bounds rect so that stale bounds stop
 * matching touches.
 */
package online.telderia.floravivo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

internal class ClearHeardBounds(private val heardBounds: MutableState<Rect?>) : DisposableEffectResult {
    override fun dispose() {
        heardBounds.value = null
    }
}
