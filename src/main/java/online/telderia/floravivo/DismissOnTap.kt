package online.telderia.floravivo

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Tapping anywhere on the backdrop calls the host's current dismiss handler, if any.
 */
suspend fun dismissOnTap(scope: PointerInputScope, host: SheetHost) {
    // onDismiss is read at tap time, so later changes to the host take effect.
    scope.detectTapGestures(onTap = { host.onDismiss?.invoke() })
}
