/*
 * Decides whether a location reminder fires by checking one position fix against a circle around a
 * stored place. observe rejects stale, out-of-range or already-seen fixes, uses distanceMeters and
 * the fix accuracy to classify the position as inside, outside or undecided, and reports whether
 * the requested transition happened. observe never modifies the reminder, so later calls only see
 * progress if the returned boundary, timestamp and epoch are copied back into it. When the clock
 * epoch changes, the prior boundary counts as UNKNOWN, so the first fix in a new epoch cannot
 * fire.
 */
package online.telderia.floravivo

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object LocationReminderEngine {
    enum class Boundary { UNKNOWN, INSIDE, OUTSIDE }
    enum class Transition { ENTER, EXIT }

    data class Place(
        val name: String,
        val latitude: Double,
        val longitude: Double,
        val radiusMeters: Double = 200.0
    ) {
        /**
         * Any failed check throws IllegalArgumentException; NaN and infinite values fail because
         * of isFinite.
         */
        init {
            require(LocationReminderIntent.cleanName(name) != null)
            require(latitude.isFinite() && latitude in -90.0..90.0)
            require(longitude.isFinite() && longitude in -180.0..180.0)
            require(radiusMeters.isFinite() && radiusMeters in 100.0..5000.0)
        }
    }

    data class Reminder(
        val id: String,
        val place: Place,
        val transition: Transition,
        val task: String,
        val boundary: Boundary = Boundary.UNKNOWN,
        val triggered: Boolean = false,
        val createdElapsedRealtimeNanos: Long = 0,
        val creationEpoch: String = "",
        val lastObservationElapsedRealtimeNanos: Long = -1,
        val observationEpoch: String = ""
    )

    data class Fix(
        val latitude: Double,
        val longitude: Double,
        val accuracyMeters: Double,
        val ageMillis: Long,
        val observedElapsedRealtimeNanos: Long
    ) {
        /**
         * Accuracy may be 0 to 100 m and age 0 to 120000 ms inclusive, since until excludes
         * 120001.
         */
        fun usable() = latitude.isFinite() && latitude in -90.0..90.0 &&
            longitude.isFinite() && longitude in -180.0..180.0 &&
            accuracyMeters.isFinite() && accuracyMeters in 0.0..100.0 &&
            ageMillis in 0L until 120_001L && observedElapsedRealtimeNanos > 0L
    }

    data class Clock(
        val epoch: String,
        val startedElapsedRealtimeNanos: Long,
        val nowElapsedRealtimeNanos: Long
    ) {
        /**
         * An epoch of 1 to 64 characters that is not blank is required, and time must not run
         * backwards from the start.
         */
        fun usable() = epoch.isNotBlank() &&
            epoch.length <= 64 &&
            startedElapsedRealtimeNanos >= 0 && nowElapsedRealtimeNanos >= startedElapsedRealtimeNanos
    }

    data class Observation(
        val boundary: Boundary,
        val fired: Boolean,
        val lastObservationElapsedRealtimeNanos: Long,
        val observationEpoch: String
    )

    fun observe(reminder: Reminder, fix: Fix, clock: Clock): Observation {
        val unchanged = Observation(
            reminder.boundary,
            false,
            reminder.lastObservationElapsedRealtimeNanos,
            reminder.observationEpoch
        )
        /**
         * A triggered reminder stays frozen, returning its stored state with fired false.
         */
        if (reminder.triggered || !fix.usable() || !clock.usable()) return unchanged
        val observedAt = fix.observedElapsedRealtimeNanos
        // Fixes must be at most two minutes old and not older than the reminder or the clock's start.
        if (observedAt > clock.nowElapsedRealtimeNanos ||
            clock.nowElapsedRealtimeNanos - observedAt >
            120_000_000_000L ||
            observedAt < (if (reminder.creationEpoch == clock.epoch)
                reminder.createdElapsedRealtimeNanos
            else
                clock.startedElapsedRealtimeNanos) ||
            observedAt < clock.startedElapsedRealtimeNanos
        ) return unchanged
        /**
         * Elapsed-realtime stamps are only comparable within one epoch, so the monotonic check
         * applies only then.
         */
        val sameEpoch = reminder.observationEpoch == clock.epoch
        /**
         * Duplicate or out-of-order fixes are ignored, which also stops one fix from firing twice.
         */
        if (sameEpoch && observedAt <= reminder.lastObservationElapsedRealtimeNanos) return unchanged

        val previous = if (sameEpoch) reminder.boundary else Boundary.UNKNOWN
        val nearest = distanceMeters(
            reminder.place.latitude,
            reminder.place.longitude,
            fix.latitude,
            fix.longitude
        )
        /**
         * With radius 200 m, a 150 m distance at 40 m accuracy gives farthest 190, so INSIDE; 270
         * m at 20 m gives closest 250 >= 250, so OUTSIDE; 230 m at 20 m matches neither and keeps
         * the previous state.
         */
        val farthest = nearest + fix.accuracyMeters
        val closest = nearest - fix.accuracyMeters
        // Leaving requires an extra 50 m margin beyond the radius to avoid flapping at the edge.
        val boundary = when {
            farthest <= reminder.place.radiusMeters -> Boundary.INSIDE
            closest >= reminder.place.radiusMeters +
                50.0 -> Boundary.OUTSIDE
            else -> previous
        }
        /**
         * Firing needs a known opposite state before, so a previous UNKNOWN never fires.
         */
        val fired = when (reminder.transition) {
            Transition.ENTER ->
                previous == Boundary.OUTSIDE && boundary == Boundary.INSIDE
            Transition.EXIT ->
                previous == Boundary.INSIDE && boundary == Boundary.OUTSIDE
        }
        return Observation(boundary, fired, observedAt, clock.epoch)
    }

    /**
     * Great-circle distance by the haversine formula on a spherical Earth.
     */
    fun distanceMeters(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double
    ): Double {
        val deltaLatitude = Math.toRadians(lat2 - lat1)
        val deltaLongitude = Math.toRadians(lon2 - lon1)
        val firstRadians = Math.toRadians(lat1)
        val secondRadians = Math.toRadians(lat2)
        val haversine =
            sin(deltaLatitude / 2).pow(2) +
            cos(firstRadians) * cos(secondRadians) *
            sin(deltaLongitude / 2).pow(2)
        // Clamping keeps rounding drift outside 0..1 from turning sqrt into NaN.
        val arc = 2 * atan2(
            sqrt(haversine.coerceIn(0.0, 1.0)),
            sqrt((1 - haversine).coerceIn(0.0, 1.0))
        )
        // Mean Earth radius in meters.
        return 6_371_000.0 * arc
    }
}
