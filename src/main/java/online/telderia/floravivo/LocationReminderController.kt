/*
 * Turns parsed location-reminder commands into reply strings: it saves the current spot as a named
 * place, schedules and cancels reminders, and lists places and reminders through
 * LocationReminderStore. handle picks the branch for each command. A save first gets a fix from
 * currentFix, which listens on the usable providers for up to 25 seconds. validFix checks that fix
 * again before the save and once more inside the store's conditional write. Candidate carries the
 * provider set, start time and fine-permission state taken when listening began, so a later change
 * invalidates the fix.
 */
package online.telderia.floravivo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds no mutable state of its own; all saved places and reminders live in the injected store.
 */
class LocationReminderController(
    private val context: Context,
    private val store: LocationReminderStore
) {
    companion object {
        /**
         * Either coarse or fine permission counts as allowed; fine alone decides whether GPS may
         * be used.
         */
        fun locationAllowed(context: Context): Boolean =
            fineAllowed(context) ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED

        fun fineAllowed(context: Context): Boolean =
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

        fun permissionLine(): String =
            "Allow location for Flora in Android app settings when you want location reminders. Choose precise location for a useful place fix. I haven't saved or armed anything, and I won't request all-the-time access."

        /**
         * Keeps only enabled providers: network always, GPS only with fine permission, and fused
         * only on Android 12 or later. Every other provider is dropped.
         */
        internal fun usableProviders(context: Context, manager: LocationManager): List<String> {
            return manager.getProviders(true).filter { provider ->
                provider == LocationManager.NETWORK_PROVIDER ||
                    (fineAllowed(context) && provider == LocationManager.GPS_PROVIDER) ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        provider == LocationManager.FUSED_PROVIDER)
            }
        }

        /**
         * Missing accuracy becomes positive infinity. Age in milliseconds is derived from
         * boot-relative nanoseconds, for example now 10_000_000_000 and fix 9_500_000_000 give
         * 500. A zero or future timestamp gives -1.
         */
        internal fun asFix(location: Location): LocationReminderEngine.Fix {
            val elapsed = SystemClock.elapsedRealtimeNanos()
            val fixNanos = location.elapsedRealtimeNanos
            return LocationReminderEngine.Fix(
                location.latitude,
                location.longitude,
                if (location.hasAccuracy()) location.accuracy.toDouble() else Double.POSITIVE_INFINITY,
                if (fixNanos in 1..elapsed) (elapsed - fixNanos) / 1_000_000 else -1,
                fixNanos
            )
        }

        // The fix must be newer than the request, not in the future, and at most 30 s old.
        internal fun freshSaveTimestamp(started: Long, observed: Long, now: Long): Boolean =
            started >= 0 && observed > started && observed <= now &&
                now - observed <= 30_000_000_000L
    }

    /**
     * Convenience constructor that builds the store from the same context.
     */
    constructor(context: Context) : this(context, LocationReminderStore(context))

    /**
     * Returns a user-facing sentence for every command; failures are also turned into text, except
     * cancellation.
     */
    suspend fun handle(
        command: LocationReminderIntent.Command,
        monitoringAvailable: Boolean
    ): String = try {
        when (command) {
            LocationReminderIntent.Clarify -> clarify()
            is LocationReminderIntent.SaveHere -> saveCurrentPlace(command.name)
            is LocationReminderIntent.Schedule -> schedule(
                command.place,
                command.transition,
                command.task,
                monitoringAvailable
            )
            is LocationReminderIntent.Cancel -> {
                // store.cancel reports whether the id existed, which picks the reply.
                if (store.cancel(command.id)) "Cancelled location reminder ${command.id}."
                else "There is no location reminder ${command.id}."
            }
            // The reply uses whatever count store.cancelAll returns, including zero.
            LocationReminderIntent.CancelAll ->
                "Cancelled ${store.cancelAll()} location reminders."
            is LocationReminderIntent.ForgetPlace ->
                if (store.forgetPlace(command.name)) "Forgot the saved place ${command.name}."
                else "I don't have that saved place."
            LocationReminderIntent.ListPlaces -> {
                val places = store.places()
                // An empty list becomes null so the elvis supplies the hint.
                places.takeIf { it.isNotEmpty() }
                    ?.joinToString("; ", prefix = "Saved places: ") { it.name }
                    ?: "You have no saved places. Say: save this place as home."
            }
            LocationReminderIntent.ListReminders -> {
                val active = store.reminders()
                // Each entry reads as "id: task when you arrive at/leave place". Reminders already
                // triggered are marked as waiting for notifications.
                active.takeIf { it.isNotEmpty() }
                    ?.joinToString("; ", prefix = "Location reminders: ") { reminder ->
                        val when_ = if (reminder.transition ==
                            LocationReminderEngine.Transition.ENTER
                        ) "arrive at" else "leave"
                        "${reminder.id}: ${reminder.task} when you $when_ ${reminder.place.name}" +
                            if (reminder.triggered) " (alert waiting for notifications)" else ""
                    }
                    ?.let {
                        // A non-empty list gets a note when monitoring is not running; the
                        // empty-list reply is unchanged.
                        if (monitoringAvailable) it
                        else "$it. Location monitoring is paused; reopen Flora with location allowed."
                    } ?: "You have no location reminders."
            }
        }
    } catch (problem: CancellationException) {
        // CancellationException is an Exception, so it must be rethrown first or coroutine
        // cancellation would be swallowed into an apology.
        throw problem
    } catch (problem: Exception) {
        // Store messages starting with these prefixes are shown to the user as written; any other
        // exception gets the generic not-confirmed reply.
        if (problem.message?.startsWith("Cancel reminders") == true ||
            problem.message?.startsWith("The saved-place") == true ||
            problem.message?.startsWith("The location reminder") == true
        ) problem.message!!
        else "I couldn't save or read the location reminder. Please try again; it isn't confirmed."
    }

    /**
     * Saving needs location permission and a fix that passes validFix now and again at write time.
     */
    private suspend fun saveCurrentPlace(name: String): String {
        if (!locationAllowed(context)) return permissionLine()
        val candidate = currentFix()
        // Captured on the caller's coroutine so the predicate running on the IO dispatcher can
        // check the caller's job.
        val jobContext = currentCoroutineContext()
        // If the caller was cancelled while waiting for a fix, stop before touching the store.
        jobContext.ensureActive()
        // Time has passed since the listener accepted the candidate, so it is validated again
        // against current permission and freshness.
        val fix = candidate?.let(::validFix)
        if (fix == null) {
            return "I couldn't get a fresh, accurate location. Turn on phone location, allow precise location for Flora, and try again outdoors. I haven't saved a place."
        }
        val saved = withContext(Dispatchers.IO) {
            store.savePlaceIf(
                LocationReminderEngine.Place(name, fix.latitude, fix.longitude)
            ) {
                // The predicate repeats the cancellation and validity checks, so savePlaceIf
                // returns false if anything changed before the write. candidate cannot be null
                // here because fix was non-null.
                jobContext.ensureActive()
                validFix(requireNotNull(candidate)) != null
            }
        }
        return if (saved) "Saved this location as $name, with a 200 metre area. It stays on this phone."
        else "I couldn't confirm a fresh location or permission. I haven't saved a place."
    }

    /**
     * Checks run in this order: location permission, notification permission, running monitor,
     * then the named place. The first failure returns before anything is stored.
     */
    private suspend fun schedule(
        placeName: String,
        transition: LocationReminderEngine.Transition,
        task: String,
        monitoringAvailable: Boolean
    ): String {
        if (!locationAllowed(context)) return permissionLine()
        if (!LocationReminderMonitor.notificationsAllowed(context)) {
            return "Allow Flora's location reminder notifications in Android settings first. I haven't set this reminder."
        }
        if (!monitoringAvailable) {
            return "Open Flora with location allowed before setting a location reminder. Android hasn't allowed her location service to run. I haven't set this reminder."
        }
        // A reminder only attaches to an already saved place; there is no lookup by address.
        store.findPlace(placeName)
            ?: return "I don't have a saved place called $placeName. When you're there, say: save this place as $placeName. I won't guess its address."
        // store.add assigns the id shown in the confirmation.
        val reminder = store.add(placeName, transition, task)
        val verb = if (transition == LocationReminderEngine.Transition.ENTER) "arrive at" else "leave"
        return "Location reminder ${reminder.id} set: $task when you $verb ${reminder.place.name}. It watches for your next crossing of the 200 metre area while Flora's location service runs. After a restart, reopen Flora; the first fresh location resets the baseline, so a crossing during restart can be missed."
    }

    private fun clarify() =
        "Name a saved place and a task, for example: remind me when I get home to water the plants. Save home while you're there by saying: save this place as home."

    // Listens on every usable provider until a valid fix arrives, giving up after 25 seconds.
    private suspend fun currentFix(): Candidate? {
        // Taken before any listening so only fixes observed after this moment can pass
        // freshSaveTimestamp.
        val started = SystemClock.elapsedRealtimeNanos()
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        if (!locationAllowed(context) || !LocationManagerCompat.isLocationEnabled(manager)) {
            return null
        }
        // Recorded so that a switch between coarse and fine while waiting invalidates the result.
        val initiallyFine = fineAllowed(context)
        val providers = usableProviders(context, manager)
        if (providers.isEmpty()) return null
        val providerSet = providers.toSet()
        // Returns null if no valid fix arrives within 25_000 ms; the timeout cancels the
        // continuation, which unregisters the listener.
        return withTimeoutOrNull(25_000) {
            suspendCancellableCoroutine<Candidate?> { cont ->
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        // Callbacks can still arrive after the continuation has resumed or been
                        // cancelled; those are ignored.
                        if (!cont.isActive) return
                        // Any change in permission, precision, location switch or provider
                        // availability since the start counts as invalid, and an exception here
                        // does too.
                        val providerStillValid = try {
                            locationAllowed(context) &&
                                fineAllowed(context) == initiallyFine &&
                                LocationManagerCompat.isLocationEnabled(manager) &&
                                location.provider in providerSet &&
                                location.provider in usableProviders(context, manager)
                        } catch (_: Exception) {
                            false
                        }
                        // A changed environment ends the whole wait with null instead of waiting
                        // for another provider.
                        if (!providerStillValid) {
                            runCatching { manager.removeUpdates(this) }
                            if (cont.isActive) cont.resume(null)
                            return
                        }
                        // Copies the Location so the stored candidate does not share the
                        // callback's object.
                        val candidate = Candidate(
                            Location(location), providerSet, started, initiallyFine
                        )
                        // A stale, inaccurate or otherwise unusable fix is ignored and listening
                        // continues until the timeout.
                        if (validFix(candidate) != null && cont.isActive) {
                            runCatching { manager.removeUpdates(this) }
                            cont.resume(candidate)
                        }
                    }
                    override fun onProviderEnabled(provider: String) = Unit
                    override fun onProviderDisabled(provider: String) = Unit
                    @Deprecated("legacy callback")
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
                }
                // Removes the listener on timeout or caller cancellation, so every registered
                // provider stops reporting.
                cont.invokeOnCancellation { runCatching { manager.removeUpdates(listener) } }
                var any = false
                // Registers on each provider; a provider whose registration throws is skipped, and
                // the wait only needs one to succeed.
                for (provider in providers) {
                    if (!cont.isActive) break
                    if (
                        runCatching {
                            // Asks for updates every 1000 ms with no minimum distance, delivered
                            // on the main looper.
                            manager.requestLocationUpdates(
                                provider, 1000L, 0f, listener, Looper.getMainLooper()
                            )
                        }.isSuccess
                    ) any = true
                }
                // If the continuation ended during registration, the registrations already made
                // are removed.
                if (!cont.isActive) runCatching { manager.removeUpdates(listener) }
                // When no provider could be registered, resume with null at once instead of
                // waiting out the timeout.
                if (!any && cont.isActive) cont.resume(null)
            }
        }
    }

    /**
     * Everything validFix needs to recheck a location against the conditions at request start.
     */
    private data class Candidate(
        val location: Location,
        val requestedProviders: Set<String>,
        val startedNanos: Long,
        val startedFine: Boolean
    )

    /**
     * Returns null for any failed check or any thrown exception, never a partial fix.
     */
    private fun validFix(candidate: Candidate): LocationReminderEngine.Fix? = try {
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        val provider = candidate.location.provider ?: return null
        if (!locationAllowed(context) ||
            fineAllowed(context) != candidate.startedFine ||
            !LocationManagerCompat.isLocationEnabled(manager) ||
            provider !in candidate.requestedProviders ||
            provider !in usableProviders(context, manager)
        ) {
            return null
        }
        val fix = asFix(candidate.location)
        val now = SystemClock.elapsedRealtimeNanos()
        /**
         * usable() is the engine's own acceptance test for the fix.
         */
        if (!fix.usable()) return null
        /**
         * Example: started 5_000_000_000, observed 6_000_000_000 and now 20_000_000_000 gives a 14
         * s old fix, which passes. At now 40_000_000_000 the fix is 34 s old and is rejected.
         */
        if (!freshSaveTimestamp(
                candidate.startedNanos, fix.observedElapsedRealtimeNanos, now
            )
        ) return null
        fix
    } catch (_: Exception) {
        null
    }
}
