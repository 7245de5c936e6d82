/*
 * Watches saved location reminders and posts a notification for each one that has triggered. Each
 * start registers a receiver for provider and mode changes and a preferences listener, then calls
 * refresh, which reads the store on the storage executor. Refresh delivers reminders that have
 * already triggered, then subscribe runs on the main thread and requests updates only while some
 * reminder is still waiting. Each fix is checked, handed to store.observeIf on the storage thread,
 * and any result goes to deliver. Every start and stop bumps the generation, and each queued task
 * captures it and drops itself once it no longer matches.
 */
package online.telderia.floravivo

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Watches saved location reminders through LocationManager updates while Flora
 * runs and posts a notification when one is due. A generation counter keeps
 * callbacks from a stopped run from notifying.
 */
class LocationReminderMonitor(
    context: Context,
    private val onTriggered: (String) -> Unit,
    private val onStatus: (String) -> Unit,
    private val storage: Executor,
) {
    /**
     * Monitors built with this constructor share the one STORAGE thread, so their store work runs
     * in submission order.
     */
    constructor(
        context: Context,
        onTriggered: (String) -> Unit = {},
        onStatus: (String) -> Unit = {},
    ) : this(context, onTriggered, onStatus, STORAGE)

    private val app = context.applicationContext
    private val store = LocationReminderStore(app)
    private val manager = app.getSystemService(LocationManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    private val prefs = app.getSharedPreferences("flora_location_reminders", Context.MODE_PRIVATE)
    /**
     * This lock is shared with deliver's notify step and with store.observeIf, so a stop cannot
     * bump the generation between a currency check and the work that depends on it.
     */
    private val admission = Any()
    /**
     * Holds the provider set last accepted, so subscribe can skip asking again when the set has
     * not changed; read and written on the main thread only.
     */
    private var providerSelection = emptySet<String>()
    /**
     * Volatile because accepting reads it on the storage thread, inside the observeIf predicate.
     */
    @Volatile private var subscribedProviders = emptySet<String>()
    /**
     * Captured as an epoch by each asynchronous step; a change means the step belongs to a
     * finished run and must do nothing.
     */
    @Volatile private var generation = 0L
    @Volatile private var started = false
    /**
     * True only when at least one provider request succeeded.
     */
    private var listening = false
    private var lastStatus: String? = null
    /**
     * A change to any key in the reminders preferences file schedules a refresh on the main
     * thread.
     */
    private val changes = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        handler.post { refresh() }
    }

    fun start() {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (started) {
            // When a second start finds nothing being listened to, clearing the selection makes
            // subscribe request again even if the provider set is unchanged, so earlier failed
            // requests are retried.
            if (!listening) providerSelection = emptySet()
            refresh()
            return
        }
        val epoch = synchronized(admission) {
            started = true
            generation += 1
            generation
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // A receiver left over from an earlier start sees a different generation and
                // returns.
                if (!started || generation != epoch) return
                if (intent?.action == LocationManager.PROVIDERS_CHANGED_ACTION ||
                    intent?.action == LocationManager.MODE_CHANGED_ACTION) {
                    restartProviders()
                }
            }
        }
        val filter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION).apply {
            addAction(LocationManager.MODE_CHANGED_ACTION)
        }
        // Deliver availability events on the main thread handler.
        try {
            // Passing the handler makes onReceive run on the main thread, where refresh and
            // subscribe expect to run.
            ContextCompat.registerReceiver(
                app, receiver, filter, null, handler, ContextCompat.RECEIVER_EXPORTED)
            availabilityReceiver = receiver
        } catch (_: Exception) {
            // The bumped generation is kept, and the preferences listener is never registered on
            // this path.
            started = false; status("Location reminders paused: Android refused location availability updates. Reopen Flora.")
            return
        }
        prefs.registerOnSharedPreferenceChangeListener(changes)
        refresh()
    }

    fun stop() {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Bumping the generation under the lock invalidates every task already posted or queued
        // for this run.
        synchronized(admission) { started = false; generation += 1 }
        // Wrapped in runCatching because unregistering a receiver that is not registered throws.
        availabilityReceiver?.let { runCatching { app.unregisterReceiver(it) } }
        availabilityReceiver = null
        prefs.unregisterOnSharedPreferenceChangeListener(changes)
        clearSubscriptions()
    }

    private var availabilityReceiver: BroadcastReceiver? = null

    private fun current(epoch: Long) = started && generation == epoch

    private fun postProviderRefresh() {
        // The epoch is read when the provider event arrives, so a stop before the posted task runs
        // cancels it.
        val epoch = generation
        handler.post { if (started && generation == epoch) restartProviders() }
    }

    private fun clearSubscriptions() {
        // One removeUpdates call drops the listener from every provider it was registered with.
        runCatching { manager?.removeUpdates(listener) }
        listening = false; providerSelection = emptySet(); subscribedProviders = emptySet()
    }

    private fun restartProviders() {
        if (started) refresh()
    }

    private fun refresh() {
        if (!started) return
        val epoch = generation
        storage.execute {
            if (!current(epoch)) return@execute
            // Due reminders are delivered first; updates are needed only while
            // some reminder is still waiting.
            val waiting: Boolean
            try {
                // Reminders already marked triggered, for example ones held back while
                // notifications were blocked, are retried here before the waiting check.
                deliver(store.reminders().filter { it.triggered }, epoch)
                waiting = store.reminders().any { !it.triggered }
            } catch (_: Exception) {
                postStatus(epoch, "Location reminders paused: their saved data could not be read.")
                return@execute
            }
            // The subscription fields are main-thread state, so the decision is posted back to the
            // handler.
            handler.post {
                if (!current(epoch)) return@post
                subscribe(waiting)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun subscribe(waiting: Boolean) {
        try {
            if (!waiting) { clearSubscriptions(); return }
            if (!LocationReminderController.locationAllowed(app)) {
                clearSubscriptions()
                status("Location reminders paused: location permission is not allowed.")
                return
            }
            val loc = manager
                ?: run { status("Location reminders paused: no phone location service."); return }
            // With phone location switched off, no provider counts as usable.
            val accepted = if (LocationManagerCompat.isLocationEnabled(loc))
                LocationReminderController.usableProviders(app, loc) else emptyList()
            if (accepted.isEmpty()) {
                clearSubscriptions()
                status("Location reminders paused: turn on phone location.")
                return
            }
            val acceptedSet = accepted.toSet()
            // Example: a selection of {gps} and a new list of [gps, network] clears the old
            // request and asks both providers; an identical set keeps the existing requests.
            if (providerSelection != acceptedSet) {
                clearSubscriptions()
                providerSelection = acceptedSet
                // Only providers whose request did not throw are kept; each asks for updates at
                // most every 30 seconds or 20 metres.
                subscribedProviders = accepted.filterTo(linkedSetOf()) { provider ->
                    runCatching {
                        loc.requestLocationUpdates(provider, 30_000L, 20f, listener,
                            Looper.getMainLooper())
                    }.isSuccess
                }
                listening = subscribedProviders.isNotEmpty()
            }
            status(if (listening)
                "Location reminders are watching saved places while Flora's location service runs."
                else "Location reminders paused: Android refused location updates. Reopen Flora.")
        } catch (_: Exception) {
            status("Location reminders paused: their saved data could not be read.")
        }
    }

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            if (!started || !listening) return
            val epoch = generation
            val provider = location.provider
            val fix: LocationReminderEngine.Fix
            try {
                // Checked here on the main thread, then again in the observeIf predicate, because
                // state can change while the task waits in the queue.
                if (!accepting(provider)) return
                fix = LocationReminderController.asFix(location)
            } catch (_: Exception) {
                status("Location reminders paused: their saved data could not be updated.")
                return
            }
            storage.execute {
                try {
                    if (current(epoch)) {
                        // observeIf receives the fix, the admission lock and a predicate that
                        // rechecks run and provider; a non-null result is delivered.
                        store.observeIf(fix, admission) {
                            current(epoch) && accepting(provider)
                        }?.let { deliver(it, epoch) }
                    }
                } catch (_: Exception) {
                    postStatus(epoch, "Location reminders paused: their saved data could not be updated.")
                }
            }
        }

        @Deprecated("legacy callback")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

        // A provider being turned on or off only queues a refresh; the set is recomputed there.
        override fun onProviderEnabled(provider: String) = postProviderRefresh()
        override fun onProviderDisabled(provider: String) = postProviderRefresh()
    }

    // A fix counts only while permission, phone location and the subscribed
    // provider are all still usable.
    private fun accepting(provider: String?): Boolean {
        val loc = manager ?: return false
        if (!LocationReminderController.locationAllowed(app) ||
            !LocationManagerCompat.isLocationEnabled(loc) || provider !in subscribedProviders)
            return false
        return provider in LocationReminderController.usableProviders(app, loc)
    }

    private fun deliver(triggered: List<LocationReminderEngine.Reminder>, epoch: Long) {
        if (triggered.isEmpty() || !current(epoch)) return
        if (!notificationsAllowed(app)) {
            // The reminder remains held until notification permission or channel
            // importance is restored; silently acknowledging it would lose a
            // user-visible promise.
            postStatus(epoch, "A location reminder is due. Allow its notification channel to receive the alert.")
            return
        }
        // Returning here leaves the reminders unacknowledged, so a later refresh tries them again.
        val notifications = app.getSystemService(NotificationManager::class.java) ?: return
        ensureChannel(notifications)
        for (reminder in triggered) {
            val verb = if (reminder.transition == LocationReminderEngine.Transition.ENTER)
                "Arrived at" else "Left"
            val opener = Intent(app, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request code 0 with the same intent means every reminder notification shares one
            // PendingIntent that opens MainActivity.
            val pending = PendingIntent.getActivity(app, 0, opener,
                PendingIntent.FLAG_IMMUTABLE)
            val notification = NotificationCompat.Builder(app, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("$verb ${reminder.place.name}")
                .setContentText(reminder.task)
                .setStyle(NotificationCompat.BigTextStyle().bigText(reminder.task))
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build()
            // A null result from whileTriggered skips this reminder and moves on to the next.
            val outcome = store.whileTriggered(reminder.id) {
                beforeAdmitForTest?.invoke()
                synchronized(admission) {
                    if (!current(epoch)) return@synchronized false
                    // The tag is unique per reminder with id 0, so a repeat of the same reminder
                    // replaces its earlier notification instead of adding another.
                    notifications.notify("flora-location-${reminder.id}", 0, notification)
                    true
                }
            } ?: continue
            // False means the run went stale inside the lock; the remaining reminders stay
            // unacknowledged for a later run.
            if (!outcome) return
            // Acknowledged only after notify has succeeded, so a throw before this point leaves
            // the reminder to be delivered again.
            store.acknowledge(reminder.id)
            val user = "Reminder: ${reminder.task}."
            handler.post { if (current(epoch)) onTriggered(user) }
        }
    }

    private fun status(line: String) {
        // Repeated identical messages are suppressed, so onStatus sees only changes.
        if (line != lastStatus) { lastStatus = line; onStatus(line) }
    }

    /**
     * Used from the storage thread so status and lastStatus are touched only on the main thread,
     * and only by a current run.
     */
    private fun postStatus(epoch: Long, line: String) = handler.post {
        if (current(epoch)) status(line)
    }

    companion object {
        private const val CHANNEL = "flora_location_reminders"
        /**
         * A single thread keeps store reads and writes in order; as a daemon it does not keep the
         * process alive.
         */
        private val STORAGE = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "flora-location-reminders").apply { isDaemon = true }
        }

        @Throws(InterruptedException::class)
        internal fun awaitStorageForTest(timeoutMs: Long = 10_000) {
            val settled = CountDownLatch(1)
            // The latch task runs after every task queued before it, so returning means those
            // tasks have finished.
            STORAGE.execute { settled.countDown() }
            check(settled.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                "location reminder storage did not settle"
            }
        }

        // A blocked reminder channel counts as not allowed; a channel that does
        // not exist yet does not.
        fun notificationsAllowed(context: Context): Boolean {
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
            val manager = context.getSystemService(NotificationManager::class.java)
            val channel = manager?.getNotificationChannel(CHANNEL)
            // A missing channel is allowed because deliver creates it at high importance before
            // posting.
            return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
        }

        private fun ensureChannel(manager: NotificationManager) {
            // An existing channel is left as it is, keeping any settings the user changed.
            if (manager.getNotificationChannel(CHANNEL) != null) return
            manager.createNotificationChannel(NotificationChannel(CHANNEL,
                "Flora location reminders", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Arrival and departure alerts at places you saved on this phone."
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build())
                enableVibration(true)
                // Vibration pattern: no delay, 400 ms on, 200 ms off, then 400 ms on.
                vibrationPattern = longArrayOf(0, 400, 200, 400)
            })
        }
    }

    /**
     * Runs inside whileTriggered just before the admission lock is taken.
     */
    internal var beforeAdmitForTest: (() -> Unit)? = null
}
