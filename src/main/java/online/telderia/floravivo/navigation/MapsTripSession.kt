/*
 * Tracks one Maps trip at a time with an expiry deadline and a generation token, and turns the
 * latest fresh reading into a Card. start returns the token that callers pass to owns and accept.
 * Any later start or stop increments the generation, so tokens from earlier sessions no longer
 * match. Both owns and card end the session when allowed is false or the deadline has passed. card
 * falls back to a WAITING card when the stored reading is missing, lies in the future, or is 30
 * seconds old or more.
 */
package online.telderia.floravivo.navigation

class MapsTripSession {
    companion object {
        /**
         * A reading counts only while now minus its observedAt is below this, that is, under 30
         * seconds old.
         */
        const val FRESH_MS: Long = 30_000L
        /**
         * A tracking session lasts 12 hours (43,200,000 ms), while a plain look, set by LOOK_MS,
         * lasts 60 seconds.
         */
        private const val TRACK_MS: Long = 12L * 60L * 60L * 1_000L
        private const val LOOK_MS: Long = 60_000L
    }

    /** The user-facing state of the Maps trip card — one per screen panel mode. */
    data class Card(
        val mode: MapsTripParser.Mode,
        val distance: String? = null,
        val duration: String? = null,
        /** Seconds since the backing panel snapshot. */
        val ageSeconds: Long? = null,
    ) {
        val title: String
            get() =
                when (mode) {
                    MapsTripParser.Mode.NAVIGATION -> "Maps · Remaining"
                    MapsTripParser.Mode.PREVIEW -> "Maps · Route preview"
                    MapsTripParser.Mode.WAITING -> "Waiting for Maps route details"
                }
    }
    private var expiresAt: Long? = null
    private var generation: Long = 0L
    private var reading: MapsTripParser.Reading? = null

    /**
     * stop runs first so the new session gets a fresh generation and no earlier reading carries
     * over. For example, start(1_000, false) sets expiry to 61_000.
     */
    fun start(now: Long, track: Boolean): Long {
        stop()
        expiresAt =
            now + if (track) {
                TRACK_MS
            } else {
                LOOK_MS
            }
        return generation
    }

    fun stop() {
        generation += 1
        expiresAt = null
        reading = null
    }

    /**
     * Expiry is applied here as a side effect, so a token stops owning the session the first time
     * it is checked at or after the deadline.
     */
    fun owns(token: Long, now: Long, allowed: Boolean): Boolean {
        if (allowed) {
            val deadline = expiresAt
            if (deadline != null && now >= deadline) {
                stop()
            }
        } else {
            stop()
        }
        return expiresAt != null && token == generation
    }

    fun accept(
        token: Long,
        sample: MapsTripParser.Reading?,
        now: Long,
        allowed: Boolean,
    ): Boolean {
        if (!owns(token, now, allowed)) {
            return false
        }
        // A sample that lies in the future, is 30 seconds or older, or does not parse clears the
        // stored reading instead of keeping the previous one. True still means only that the token
        // owned the session.
        reading =
            sample?.takeIf {
                it.observedAt <= now &&
                    now - it.observedAt < FRESH_MS &&
                    MapsTripParser.parse(it) != null
            }
        return true
    }

    /** Current card for the tracked trip, or null when no trip is being tracked. */
    fun card(
        now: Long,
        allowed: Boolean,
    ): Card? {
        if (allowed) {
            val deadline = expiresAt
            if (deadline != null && now >= deadline) {
                stop()
            }
        } else {
            stop()
        }
        if (expiresAt == null) {
            return null
        }
        // Freshness is checked again because time has passed since accept; a reading that has gone
        // stale is dropped.
        val observation = reading
        if (observation == null ||
            now < observation.observedAt ||
            now - observation.observedAt >= FRESH_MS
        ) {
            reading = null
            return Card(MapsTripParser.Mode.WAITING)
        }
        val metrics =
            MapsTripParser.parse(
                observation,
            ) ?: return Card(MapsTripParser.Mode.WAITING)
        // For example, observedAt 10_000 and now 24_500 give ageSeconds 14, because integer
        // division truncates.
        return Card(metrics.mode, metrics.distanceLabel, metrics.durationLabel, ageSeconds = (now - observation.observedAt) / 1_000L)
    }
}
