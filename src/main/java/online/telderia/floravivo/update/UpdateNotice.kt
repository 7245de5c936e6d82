package online.telderia.floravivo.update

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Background half of the update flow: runs when the app is opened, quietly and rarely, and posts
 * a notification once per newer release.
 */
object UpdateNotice {
    private const val PREFS = "flora_update_notice"
    private const val KEY_AUTO = "auto_check"
    /**
     * Six hours, 21,600,000 ms, measured from the last completed check.
     */
    private const val CHECK_EVERY_MS = 6 * 60 * 60 * 1000L
    // Minimum gap between attempts, so a check that keeps failing is not retried on every open.
    private const val RETRY_EVERY_MS = 10 * 60 * 1000L

    /**
     * SupervisorJob keeps one failed check from cancelling the scope, so later launches still run;
     * IO keeps the network check off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds only the latest launch from checkOnOpen, so a second open while it runs is refused.
     */
    private var job: Job? = null

    /**
     * Auto-check is on until it is turned off.
     */
    fun autoCheckEnabled(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_AUTO, true)

    fun setAutoCheck(context: Context, on: Boolean) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_AUTO, on).apply()
    }

    /** Records a check made elsewhere, so the automatic check waits its full interval again. */
    fun noteChecked(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putLong("last_check", System.currentTimeMillis()).apply()
    }

    /**
     * Requests an update session from the help screen when the schedule allows it.
     * Returns whether a request was made.
     */
    @Synchronized
    fun requestFromHelp(context: Context): Boolean {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val proceed = shouldRequest(
            enabled = autoCheckEnabled(app),
            feedBlank = UpdateSession.feedFor(app).isBlank(),
            jobActive = false,
            ready = UpdateSession.ready(app),
            now = now,
            last = prefs.getLong("last_check", 0L),
            attempt = prefs.getLong("last_attempt", 0L),
        )
        if (!proceed) return false
        // Written before the request, so the ten-minute gap applies even if the session never
        // completes.
        prefs.edit().putLong("last_attempt", now).apply()
        UpdateSession.request(app)
        return true
    }

    /** Runs a background check when the app is opened, if the schedule allows it. */
    @Synchronized
    fun checkOnOpen(context: Context) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (!shouldRequest(
                enabled = autoCheckEnabled(app),
                feedBlank = UpdateSession.feedFor(app).isBlank(),
                jobActive = job?.isActive == true,
                ready = UpdateSession.ready(context),
                now = now,
                last = prefs.getLong("last_check", 0L),
                attempt = prefs.getLong("last_attempt", 0L),
            )
        ) return
        // Recorded before the check, so a failed check still counts as an attempt.
        prefs.edit().putLong("last_attempt", now).apply()
        // Both outcomes store the start time `now`, not the finish time.
        job = scope.launch {
            when (val result = FloraUpdate.check(app, UpdateSession.feedFor(app))) {
                is FloraUpdate.Check.Available -> {
                    prefs.edit().putLong("last_check", now).apply()
                    // Notify at most once per release.
                    if (prefs.getInt("notified", 0) >= result.release.versionCode) return@launch
                    // Returning here leaves "notified" unchanged, so a later check after
                    // permission is granted can still post for this release.
                    if (Build.VERSION.SDK_INT >= 33 &&
                        ContextCompat.checkSelfPermission(
                            app,
                            Manifest.permission.POST_NOTIFICATIONS
                        ) != PackageManager.PERMISSION_GRANTED
                    ) return@launch
                    // Creating the channel again with the same id is allowed; sound and vibration
                    // changes the user made to an existing channel are kept.
                    val manager = app.getSystemService(NotificationManager::class.java)!!
                    val channel = NotificationChannel(
                        "flora_updates",
                        "Flora updates",
                        NotificationManager.IMPORTANCE_DEFAULT,
                    )
                    channel.setSound(null, null)
                    channel.enableVibration(false)
                    manager.createNotificationChannel(channel)
                    // Request code 415 matches the notification id, and FLAG_UPDATE_CURRENT
                    // replaces the extras of an earlier intent with that code.
                    val open = PendingIntent.getActivity(
                        app, 415,
                        Intent().setClassName(app, "online.telderia.floravivo.MainActivity"),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                    val notification = NotificationCompat.Builder(app, "flora_updates")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle("Flora ${result.release.versionName} is available")
                        .setContentText("Open Setup, Help & diagnostics, then Check for updates.")
                        .setContentIntent(open)
                        .setAutoCancel(true)
                        .setSilent(true)
                        .build()
                    // The same id replaces any earlier update notification instead of stacking a
                    // second one.
                    manager.notify(415, notification)
                    // Stored only after posting, so a skipped notification does not count as
                    // shown.
                    prefs.edit().putInt("notified", result.release.versionCode).apply()
                }
                // Nothing newer: clear any earlier update notification.
                is FloraUpdate.Check.UpToDate -> {
                    prefs.edit().putLong("last_check", now).apply()
                    // Uses the id 415 that notify uses.
                    app.getSystemService(NotificationManager::class.java)!!.cancel(415)
                }
                // A failed check leaves the last check time and any notification as they are.
                is FloraUpdate.Check.Failed -> Unit
            }
        }
    }

    /**
     * The whole schedule, with time passed in so it can be tested: no request when auto-check is
     * off, the feed is blank, a check is already running or the session is not ready; otherwise
     * at most once per six hours after a completed check, and at most once per ten minutes per
     * attempt.
     */
    internal fun shouldRequest(
        enabled: Boolean,
        feedBlank: Boolean,
        jobActive: Boolean,
        ready: Boolean,
        now: Long,
        last: Long,
        attempt: Long,
    ): Boolean {
        // Example: a check 5 hours ago returns false; 7 hours ago with an attempt 3 minutes ago
        // returns false; 7 hours and 12 minutes returns true. Stored defaults of 0 always pass
        // both gaps.
        if (!enabled || feedBlank || jobActive || !ready) return false
        // A last check in the future (the clock moved backwards) does not hold the check back.
        if (last <= now && now - last < CHECK_EVERY_MS) return false
        // Likewise for an attempt time ahead of the clock.
        return attempt > now || now - attempt >= RETRY_EVERY_MS
    }
}
