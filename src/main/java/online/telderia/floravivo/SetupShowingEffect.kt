/*
 * Copies the setup screen's visibility onto the activity, then hides the system bars.
 */
package online.telderia.floravivo

import androidx.compose.runtime.MutableState

fun setupShowingEffect(
    activity: MainActivity,
    showSetup: MutableState<Boolean>,
) {
    activity.setupShowing = showSetup.value
    activity.hideSystemBars()
}
