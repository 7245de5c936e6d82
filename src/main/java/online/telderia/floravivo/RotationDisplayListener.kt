/*
 * Keeps a Compose state in step with the default display's rotation; changes on other displays,
 * and added or removed displays, are ignored.
 */
package online.telderia.floravivo

import android.hardware.display.DisplayManager
import android.view.Display

import androidx.compose.runtime.MutableState

internal class RotationDisplayListener(
    private val manager: DisplayManager,
    private val rotation: MutableState<Int>
) : DisplayManager.DisplayListener {
    override fun onDisplayAdded(displayId: Int) {
        // Ignorem
    }

    override fun onDisplayRemoved(displayId: Int) {
        // Ignorem
    }

    override fun onDisplayChanged(displayId: Int) {
        if (displayId == Display.DEFAULT_DISPLAY) {
            // If the display can't be fetched, the rotation falls back to 0.
            rotation.value = manager.getDisplay(displayId)?.rotation ?: 0
        }
    }
}
