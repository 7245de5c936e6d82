/*
 * Chooses between showing the camera explanation, asking for notification permission, and starting
 * perception, based on the power mode and the activity's camera and notification state.
 */
package online.telderia.floravivo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

fun cameraPermissionEffect(
    activity: MainActivity,
    state: State<FloraUiState>,
    explainCamera: MutableState<Boolean>,
) {
    if (!state.value.powerMode.passiveSenses) {
        explainCamera.value = false
    }
    // Because the condition also needs passiveSenses, the else branch runs whenever passive senses
    // are off, so the notification request or perception start still happens in that mode.
    if (!activity.hasCamera() && state.value.powerMode.passiveSenses) {
        explainCamera.value = true
    } else {
        if (activity.needsNotifPermission()) {
            activity.notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        } else {
            activity.ensurePerceptionStarted()
        }
    }
}
