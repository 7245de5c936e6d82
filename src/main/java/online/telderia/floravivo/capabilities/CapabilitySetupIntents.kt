/*
 * Turns a SystemSettings setup into an Intent for the matching settings screen, or returns null
 * when no activity resolves it. Each destination maps to one action, and the app-permissions and
 * notifications screens are pointed at this app's own package.
 */
package online.telderia.floravivo.capabilities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import online.telderia.floravivo.assistant.AssistantSetup

object CapabilitySetupIntents {
    fun create(context: Context, setup: CapabilitySetup.SystemSettings): Intent? {
        // FLAG_ACTIVITY_NEW_TASK is added after the when to every branch, so the intent can be
        // started from a non-Activity context.
        val intent = when (setup.destination) {
            CapabilitySetup.Destination.APP_PERMISSIONS -> Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            )

            CapabilitySetup.Destination.LOCATION -> Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            CapabilitySetup.Destination.NOTIFICATIONS -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)

            CapabilitySetup.Destination.ACCESSIBILITY -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            CapabilitySetup.Destination.NOTIFICATION_ACCESS ->
                Intent(NOTIFICATION_LISTENER_SETTINGS)

            CapabilitySetup.Destination.ASSISTANT -> AssistantSetup.selectionIntent(context)
        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A null from resolveActivity gives null rather than an intent that cannot start, and
        // runCatching also turns any exception from the lookup into null.
        return runCatching { intent.takeIf { it.resolveActivity(context.packageManager) != null } }.getOrNull()
    }

    /**
     * Raw action string, passed as is to the Intent constructor.
     */
    private const val NOTIFICATION_LISTENER_SETTINGS =
        "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"
}
