package online.telderia.floravivo

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/** Reopens a draft with the cursor placed at its end. */
object TypedDraft {
    /**
     * A collapsed selection at text.length puts the cursor after the last character, or at 0 when
     * empty.
     */
    fun reopen(text: String): TextFieldValue =
        TextFieldValue(text, TextRange(text.length))
}
