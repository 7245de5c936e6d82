package online.telderia.floravivo

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics

/**
 * A tap-only clickable: fires [onTap] ONLY for an unambiguous quick single-finger
 * stillness, enforced by a manual pointer loop rather than `clickable`, using
 * [TapRule] as the predicate. A real scroll (finger moved beyond touch slop), a
 * long hold, or a second finger joining never fires [onTap].
 *
 * Exposes button semantics, with [label] as content description and click label.
 */
fun Modifier.tapOnly(
    enabled: Boolean = true,
    label: String? = null,
    acceptsPosition: (Offset) -> Boolean = { true },
    onTap: () -> Unit,
): Modifier = composed {
    // Keeps pointerInput(Unit) from restarting when onTap changes, while still calling the latest
    // lambda.
    val tap by rememberUpdatedState(onTap)
    // Read the predicate live at down and release time, not captured once.
    val accepts by rememberUpdatedState(acceptsPosition)
    // When disabled, neither pointer handling nor semantics are attached, so the accessibility
    // click disappears too.
    if (!enabled) {
        Modifier
    } else {
        Modifier
            .pointerInput(Unit) {
                awaitEachGesture {
                    // A down already consumed by a child never starts a tap here.
                    val down = awaitFirstDown(requireUnconsumed = true)
                    // Only START a tap where accepted — a press that began
                    // outside has no business becoming a tap on us.
                    if (!accepts(down.position)) return@awaitEachGesture
                    val slop = viewConfiguration.touchSlop
                    var movedBeyondSlop = false
                    var multiTouch = false
                    var released: PointerInputChange? = null
                    while (true) {
                        val event = awaitPointerEvent()
                        // Latched for the whole gesture: a second finger that lifts again before
                        // the first still disqualifies the tap.
                        if (event.changes.size > 1) multiTouch = true
                        // If the original pointer is missing from the event, the gesture ends with
                        // no tap.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        // Measured from the down position and latched, so moving out and back
                        // within slop still disqualifies.
                        if ((change.position - down.position).getDistance() > slop) movedBeyondSlop = true
                        if (change.changedToUp()) {
                            released = change
                            break
                        }
                        // Another handler, such as a scrolling parent, took the pointer, so give
                        // up.
                        if (change.isConsumed) break
                    }
                    val up = released ?: return@awaitEachGesture
                    // …and fire only if the finger is still accepted where it lifts.
                    if (accepts(up.position) &&
                        TapRule.isTap(movedBeyondSlop, multiTouch, up.uptimeMillis - down.uptimeMillis)
                    ) {
                        // Consuming the up keeps outer handlers from also acting on this release.
                        up.consume()
                        tap()
                    }
                }
            }
            .semantics {
                role = Role.Button
                if (label != null) contentDescription = label
                // Accessibility clicks fire directly, bypassing TapRule and acceptsPosition.
                onClick(label) {
                    tap()
                    true
                }
            }
    }
}
