/*
 * Pauses the app through ShutdownPreparation, then opens this app's Android settings page so the
 * user can force stop it. Any problem text goes to problem, and preparing is cleared however the
 * call ends.
 */
package online.telderia.floravivo

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun runShutdownPreparation(
    context: Context,
    problem: MutableState<String>,
    preparing: MutableState<Boolean>,
) {
    try {
        // A null result means no problem and is stored as an empty string, which is what the next
        // check tests.
        problem.value = ShutdownPreparation.pause(context) ?: ""
        if (problem.value.isEmpty()) {
            val opened = runCatching {
                context.startActivity(
                    Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:${context.packageName}")),
                )
            }
            // If the settings screen cannot be started, the user gets manual force-stop
            // instructions instead.
            if (opened.isFailure) {
                problem.value =
                    "Could not open app settings. In Android Settings, open Apps, Flora, then Force stop. Return to Flora to resume if you cancel."
            }
        }
    } finally {
        // Runs even when pause throws, so the preparing indicator is always turned off.
        preparing.value = false
    }
}
