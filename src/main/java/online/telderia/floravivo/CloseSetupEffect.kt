/*
 * Hides the setup screen once a close request is pending and then refreshes paired state.
 */
package online.telderia.floravivo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

fun closeSetupEffect(
    activity: MainActivity,
    state: State<FloraUiState>,
    showSetup: MutableState<Boolean>,
) {
    // The showSetup check means refreshPaired runs only when setup is actually being closed, not
    // on later calls.
    if (state.value.closeSetupRequest > 0 && showSetup.value) {
        showSetup.value = false
        activity.vm.refreshPaired()
    }
}
