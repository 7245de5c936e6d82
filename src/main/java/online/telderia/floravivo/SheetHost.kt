package online.telderia.floravivo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds the content of the one sheet shown at a time. Single-slot: setting new
 *  content replaces the current one. [owner] tags whoever opened the live sheet. */
class SheetHost {
    /**
     * All three fields are Compose state starting at null, so replacing any of them recomposes the
     * readers.
     */
    var content: (@Composable () -> Unit)? by mutableStateOf(null)
    var onDismiss: (() -> Unit)? by mutableStateOf(null)
    var owner: Any? by mutableStateOf(null)
}
