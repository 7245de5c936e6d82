package online.telderia.floravivo

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString

/** A reply with the part being spoken marked; a span outside [text] or empty marks nothing. */
internal fun buildHighlightedReply(text: String, highlight: Caption.Span): AnnotatedString = buildAnnotatedString {
    append(text)
    val span = Caption.clampRange(text, highlight.start, highlight.end)
    if (!span.isEmpty) addStyle(SpanStyle(color = Color.White, background = Kit.cyan.copy(alpha = 0.22f)), span.start, span.end)
}
