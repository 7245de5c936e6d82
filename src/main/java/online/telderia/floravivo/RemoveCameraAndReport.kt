/*
 * Removes a named camera through the view model, then writes the refreshed list, an error flag and
 * a message into the caller's Compose state.
 */
package online.telderia.floravivo

import androidx.compose.runtime.MutableState
import online.telderia.floravivo.camera.Camera

internal suspend fun removeCameraAndReport(
    vm: FloraViewModel,
    name: String,
    cams: MutableState<List<Camera>>,
    camErr: MutableState<Boolean>,
    camMsg: MutableState<String>,
) {
    val removed = vm.removeCamera(name)
    // The list is reloaded whether or not removal succeeded, so the screen matches the view model.
    cams.value = vm.cameraList()
    camErr.value = !removed
    camMsg.value =
        if (removed) "Removed $name"
        else "Couldn’t remove $name on this phone — try again."
}
