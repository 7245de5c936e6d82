/*
 * Runs forever in the Initial pass, so it sees pointer events before descendant handlers do. On
 * each new press it checks whether any pointer, shifted by faceOrigin, falls inside either bounds
 * rect, and a null rect never matches. A press outside both rects while quiet is true marks the
 * gesture as early. Then stopOnTouch may fire the latest stop callback, and every change is
 * consumed until all pointers lift.
 */
package online.telderia.floravivo

import android.os.SystemClock

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

suspend fun AwaitPointerEventScope.floraTouchLoop(
    heardBounds: MutableState<Rect?>,
    faceOrigin: MutableState<Offset>,
    gptHeardBounds: MutableState<Rect?>,
    quiet: MutableState<Boolean>,
    stopOnTouch: State<Boolean>,
    latestStop: State<() -> Unit>,
    lastTouch: MutableLongState
) {
    // Stays set until every pointer is lifted, so the rest of the gesture is consumed as well
    var earlyTouch = false
    while (true) {
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        // Only a pointer going down starts this check; moves and lifts skip it.
        if (event.changes.firstOrNull { it.pressed && !it.previousPressed } != null) {
            val onStone = event.changes.any { change ->
                heardBounds.value?.contains(change.position + faceOrigin.value) == true ||
                        gptHeardBounds.value?.contains(change.position + faceOrigin.value) == true
            }
            earlyTouch = quiet.value && !onStone
            if (earlyTouch && stopOnTouch.value) {
                latestStop.value()
            }
            // Set on every new press, early or not.
            lastTouch.longValue = SystemClock.elapsedRealtime()
        }
        if (earlyTouch) {
            event.changes.forEach { it.consume() }
        }
        if (event.changes.none { it.pressed }) {
            earlyTouch = false
        }
    }
}
