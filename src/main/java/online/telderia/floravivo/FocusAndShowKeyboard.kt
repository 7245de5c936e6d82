/*
 * Requests focus, then shows the soft keyboard; a null controller skips only the keyboard step.
 */
package online.telderia.floravivo

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

private fun focusAndShowKeyboard(focusRequester: FocusRequester, keyboardController: SoftwareKeyboardController?) {
    focusRequester.requestFocus()
    keyboardController?.show()
}
