package online.telderia.floravivo

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusEvent

// Tracks whether a text field has focus, so it can be brought into view through [requester].

@OptIn(ExperimentalFoundationApi::class)
class Reveal(val requester: BringIntoViewRequester) {
    var focused by mutableStateOf(false)
    var bump by mutableStateOf(0)
    /**
     * Apply container to the element to scroll into view and field to the text field. focused
     * follows every focus event, so it returns to false on blur.
     */
    val container: Modifier = Modifier.bringIntoViewRequester(requester)
    val field: Modifier = Modifier.onFocusEvent { focused = it.isFocused }
}
