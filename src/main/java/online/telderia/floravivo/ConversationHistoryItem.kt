/*
 * Renders one row of the conversation history inside a lazy list, choosing its layout from the
 * turn's role. User turns become a right-aligned, tinted rounded bubble. Flora turns become
 * left-aligned text in the supplied ink, built through buildHighlightedReply, with an optional
 * report link underneath. The row fades in and out through the lazy item scope, and its placement
 * is not animated.
 */
package online.telderia.floravivo

import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.telderia.floravivo.report.ReportReplyLink

@Composable
fun ConversationHistoryItem(
    scope: LazyItemScope,
    index: Int,
    items: List<Turn>,
    speaking: Boolean,
    latestFloraId: Long?,
    spokenLine: String,
    highlight: Caption.Span,
    floraInk: Color,
    onReport: (String) -> Unit,
) {
    val turn = items[index]
    // animateItem can only be called with LazyItemScope as its receiver. A null placementSpec
    // turns off the movement animation, while the fades still run for 450 ms in and 350 ms out.
    val modifier = with(scope) {
        Modifier.fillMaxWidth().animateItem(
            fadeInSpec = tween(durationMillis = 450),
            placementSpec = null,
            fadeOutSpec = tween(durationMillis = 350),
        )
    }

    when (turn.role) {
        Turn.Role.USER -> Box(
            modifier = modifier,
            contentAlignment = Alignment.CenterEnd,
        ) {
            // clip comes before background so the tint fills the rounded shape, whose smaller
            // bottom-end corner gives the bubble its tail. The 40 dp start padding keeps long user
            // text off the left edge.
            Text(
                text = turn.text,
                color = Color.White.copy(alpha = 0.86f),
                fontSize = 13.sp,
                lineHeight = 18.sp,
                textAlign = TextAlign.Start,
                modifier = Modifier
                    .padding(start = 40.dp)
                    .clip(RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp))
                    .background(Color.White.copy(alpha = 0.075f))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
        Turn.Role.FLORA -> {
            // While speaking, the latest Flora turn shows the line being spoken with its highlight.
            val showSpoken = speaking && turn.id == latestFloraId && spokenLine.isNotBlank()
            // For example, if speaking is true, this is the latest Flora turn and spokenLine is
            // "Hi", then "Hi" is shown with highlight. If spokenLine is blank, the stored
            // turn.text is shown with Caption.NONE instead.
            val text = if (showSpoken) {
                buildHighlightedReply(
                    text = spokenLine,
                    highlight = highlight,
                )
            } else {
                buildHighlightedReply(
                    text = turn.text,
                    highlight = Caption.NONE,
                )
            }
            Column(
                modifier = modifier.padding(end = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = text,
                    color = floraInk,
                    fontSize = 14.5.sp,
                    lineHeight = 20.sp,
                    textAlign = TextAlign.Start,
                )
                // The link is hidden for local-only turns and while the line is being spoken. It
                // reports the stored turn.text, not the spoken line.
                if (!turn.localOnly && !showSpoken) {
                    ReportReplyLink(
                        { onReport(turn.text) },
                        Modifier.align(Alignment.End),
                    )
                }
            }
        }
    }
}
