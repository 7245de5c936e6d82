package online.telderia.floravivo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Draws a single [RadioRow] for one choice of the picker.
 */
private class ChoiceItemContent<T>(
    private val items: List<Choice<T>>,
    private val isSelected: (T) -> Boolean,
    private val reselectable: Boolean,
    private val onPick: (T) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        // Selection is looked up by key, so choices sharing a key highlight together.
        val select = isSelected(c.key)
        // An unselected row is always enabled; a selected row is enabled only when reselectable.
        RadioRow(
            title = c.label,
            subtitle = c.detail,
            selected = select,
            enabled = !select || reselectable,
            onClick = { onPick(c.key) },
        )
    }
}
