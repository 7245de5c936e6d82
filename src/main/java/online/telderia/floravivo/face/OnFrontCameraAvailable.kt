package online.telderia.floravivo.face

import android.util.Log
import kotlinx.coroutines.delay

/**
 * Called when the platform reports the front camera free again.
 * Waits a quiet beat, then binds if still standing down and the
 * front camera is free.
 */
internal suspend fun FaceVision.onFrontCameraAvailable() {
    delay(1_500)
    // Re-checked after the delay, since either flag may have changed while waiting.
    if (standingDown && frontFree) {
        Log.i(
            "FaceVision",
            "front camera is free again; binding",
        )
        resumeAfterStandDown()
    }
}
