/*
 * Unregisters the rotation listener from its DisplayManager when the effect is disposed, so the
 * rotation state stops updating.
 */
package online.telderia.floravivo

import android.hardware.display.DisplayManager

import androidx.compose.runtime.DisposableEffectResult

private class UnregisterRotationListener(
    private val manager: DisplayManager,
    private val listener: RotationDisplayListener
) : DisposableEffectResult {
    override fun dispose() {
        manager.unregisterDisplayListener(listener)
    }
}
