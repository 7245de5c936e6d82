/*
 * Reacts to system broadcasts. A change in exact-alarm permission only re-arms pending reminders.
 * Boot, locked boot or app replacement schedules BrainNews, re-arms reminders and starts
 * PerceptionService. Each step runs in its own runCatching, so a failure in one does not stop the
 * steps after it. Any other action is ignored.
 */
package online.telderia.floravivo

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Starts Flora's core loop after a device boot (or an app update) and re-arms
 * pending reminders.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or an intent without an action ends processing with no work done.
        val action = intent?.action ?: return
        // Exact-alarm permission granted => re-arm reminders as exact.
        if (action == AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED) {
            Log.i(TAG, "exact alarms allowed -> re-arming reminders as exact")
            runCatching { ReminderScheduler(context.applicationContext).rearmPending() }
                .onFailure { Log.w(TAG, "reminder re-arm failed: ${it.javaClass.simpleName}") }
            // Returning here keeps a permission change from also scheduling BrainNews and starting
            // the service.
            return
        }
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_LOCKED_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        Log.i(TAG, "boot/update ($action) -> starting Flora core + re-arming reminders")
        runCatching { BrainNews.schedule(context.applicationContext) }
        // Restart the reminders the device rebooted over.
        runCatching { ReminderScheduler(context.applicationContext).rearmPending() }
            .onFailure { Log.w(TAG, "reminder re-arm failed: ${it.javaClass.simpleName}") }
        runCatching { PerceptionService.start(context.applicationContext, true) }
            .onFailure { Log.w(TAG, "service start failed: ${it.javaClass.simpleName}") }
    }

    private companion object {
        /**
         * Log tag shared by every message this receiver writes.
         */
        const val TAG = "FloraBoot"
    }
}
