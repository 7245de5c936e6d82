/*
 * Shows a result text inside a polite live region, so accessibility services announce changes, and
 * scrolls it into view whenever it changes to non-blank text. The remembered requester is attached
 * to the Box, which lets the effect ask enclosing scrollable containers to reveal that box.
 */
package online.telderia.floravivo

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import kotlin.text.isBlank

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PhoneToolResult(text: String) {
    // Remembered so the same requester stays attached to the Box across recompositions.
    val requester = remember { BringIntoViewRequester() }
    Box(
        modifier = Modifier
            .bringIntoViewRequester(requester)
            .semantics { liveRegion = LiveRegionMode.Polite },
        contentAlignment = Alignment.TopStart,
    ) {
        ResultLine(text, Kit.muted)
    }
    // Keyed on text, so each new value cancels any pending scroll and starts again.
    LaunchedEffect(text) {
        // Blank text, such as "" or "  ", is announced but never scrolled to.
        if (text.isBlank()) return@LaunchedEffect
        // Wait one frame so the new text is laid out before scrolling to it.
        withFrameNanos {}
        requester.bringIntoView()
    }
}
