package online.telderia.floravivo

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Consumes taps without acting on them. */
val CameraWhyTapHandler: PointerInputEventHandler = PointerInputEventHandler {
    // An empty onTap still consumes each tap here, so it is not passed on.
    detectTapGestures(onTap = {})
}
