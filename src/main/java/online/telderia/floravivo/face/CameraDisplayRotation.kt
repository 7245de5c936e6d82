package online.telderia.floravivo.face

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.Surface

/** The default display's rotation (a Surface.ROTATION_* value), the target rotation of camera use cases. */
fun cameraDisplayRotation(context: Context): Int =
    (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
        .getDisplay(Display.DEFAULT_DISPLAY)?.rotation ?: Surface.ROTATION_0
