/*
 * Handles the Android package installer's result broadcasts for an app update. It reads the stored
 * session id and committed flag from the "flora_update_session" preferences and passes them, with
 * the callback's session id, to ownedUpdateCallback. A callback is ignored unless that check
 * passes and a status extra is present. Accepted statuses are written into FloraUpdate's shared
 * fields pendingConfirmation, installerOutstanding and lastStatus, which resumeUpdateUi reads to
 * decide whether to show Installing.
 */
package online.telderia.floravivo.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import online.telderia.floravivo.hands.FloraCompanion

/**
 * Receives the [FloraUpdate] installer result.  Callbacks are only handled when
 * they belong to the owned, committed session stored in preferences.
 */
class UpdateStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = context.getSharedPreferences("flora_update_session", Context.MODE_PRIVATE)
        // Defaults to -1 when no session has been stored.
        val ownedId = prefs.getInt("owned_id", -1)
        // A broadcast without a session id yields INVALID_ID, which is then passed to
        // ownedUpdateCallback.
        val callbackSession = intent.getIntExtra(
            PackageInstaller.EXTRA_SESSION_ID,
            PackageInstaller.SessionInfo.INVALID_ID,
        )
        if (!ownedUpdateCallback(ownedId, prefs.getBoolean("committed", false), callbackSession) ||
            !intent.hasExtra(PackageInstaller.EXTRA_STATUS)
        ) {
            Log.i("FloraUpdate", "installer_callback_ignored ownership_or_status_missing")
            return
        }
        // Int.MIN_VALUE is negative, so if the extra cannot be read as an int, the range check
        // below drops it.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            Int.MIN_VALUE,
        )
        // Only pending user action and the known success/failure codes are handled.
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION && (status < 0 || status >= 9)) {
            // STATUS_PENDING_USER_ACTION (-1) passes, as does any code from 0 to 8, while 9, -2 or
            // the MIN_VALUE fallback are logged and dropped.
            Log.i("FloraUpdate", "installer_callback_ignored unsupported_status")
            return
        }
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirmation = runCatching {
                    // From API 33 the typed overload is used, and older releases fall back to the
                    // deprecated untyped one. runCatching turns any exception into a null
                    // confirmation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    } else {
                        intent.getParcelableExtra(Intent.EXTRA_INTENT)
                    }
                }.getOrNull()
                FloraUpdate.pendingConfirmation = confirmation
                // Outstanding is set only when a confirmation intent exists, so a missing intent
                // does not make the UI show Installing.
                FloraUpdate.installerOutstanding = confirmation != null
                FloraUpdate.lastStatus = if (confirmation != null) {
                    "Waiting for you to confirm the update"
                } else {
                    "Android did not provide an update confirmation. Try again."
                }
                Log.i("FloraUpdate", "installer confirmation pending available=${confirmation != null}")
                // The confirmation is launched at once, only when Android supplied one.
                confirmation?.let { FloraUpdate.confirmPendingUpdate(context) }
            }

            PackageInstaller.STATUS_SUCCESS -> {
                FloraCompanion.finishInstallerConsentLaunch()
                FloraUpdate.clearOwnedSession(context)
                FloraUpdate.pendingConfirmation = null
                FloraUpdate.installerOutstanding = false
                FloraUpdate.lastStatus = "Updated"
                Log.i("FloraUpdate", "install completed")
            }

            else -> {
                FloraCompanion.finishInstallerConsentLaunch()
                FloraUpdate.clearOwnedSession(context)
                FloraUpdate.pendingConfirmation = null
                FloraUpdate.installerOutstanding = false
                // CONFLICT and INCOMPATIBLE share one message. Any other code, such as
                // STATUS_FAILURE, gets the generic retry text.
                FloraUpdate.lastStatus = when (status) {
                    PackageInstaller.STATUS_FAILURE_CONFLICT,
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                        "This download is signed differently from your Flora, so Android refused it"

                    PackageInstaller.STATUS_FAILURE_STORAGE ->
                        "Not enough space to update"

                    PackageInstaller.STATUS_FAILURE_ABORTED -> "Update cancelled"
                    else -> "The update did not install. Try again from Help."
                }
                Log.w("FloraUpdate", "install status=$status")
            }
        }
    }

}
