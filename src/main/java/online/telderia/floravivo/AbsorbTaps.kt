package online.telderia.floravivo

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Absorb taps on a backdrop so they cannot reach the controls behind it.
 */
suspend fun absorbTaps(scope: PointerInputScope) {
    // The handler is empty because only consuming the tap matters here.
    scope.detectTapGestures(
        onTap = {},
    )
}
