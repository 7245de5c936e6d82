/*
 * Turns one observed Google Maps route panel, given as a Reading, into Metrics, or returns null if
 * the panel does not qualify. parse first rejects readings from another package or with anything
 * other than one distance/duration pair. It then picks the mode from the panel flags. Last, it
 * checks each label against its regex and numeric range before converting to kilometres and whole
 * minutes. The object keeps no state between calls.
 */
package online.telderia.floravivo.navigation

import java.math.BigDecimal

object MapsTripParser {
    /** Distance and duration parsed from a single Maps route panel. */
    data class Metrics(
        val mode: Mode,
        val distanceLabel: String,
        val durationLabel: String,
        val kilometres: BigDecimal,
        val minutes: Int,
    )

    /** One distance/duration pair exactly as it appeared on the route panel. */
    data class PairLabel(
        val distance: String,
        val duration: String,
    )

    /** Which Google Maps surface the most recent observation came from. */
    enum class Mode { PREVIEW, NAVIGATION, WAITING }

    /**
     * Raw panel snapshot: MapsTripSession compares observedAt with its own clock in milliseconds,
     * and the three boolean flags decide the mode.
     */
    data class Reading(
        val packageName: String,
        val observedAt: Long,
        val pairs: List<PairLabel>,
        val navigationExit: Boolean,
        val previewStart: Boolean,
        val verifiedNavigationPanel: Boolean = false,
    )

    private val distanceRegex = Regex("""^([0-9]{1,5}(?:[.,][0-9]{1,2})?) (km|m)$""")
    /**
     * Both the hour and minute parts are optional, so an empty label matches; the check below
     * rejects that case. For example, "1 hr 5 min" captures 1 and 5.
     */
    private val durationRegex = Regex("""^(?:(\d{1,2}) (?:h|hr|hours?) ?)?(?:(\d{1,4}) (?:min|mins|minutes?))?$""")

    /**
     * Returns metrics only for a single, plausible distance/duration pair from
     * Google Maps whose panel signals point to exactly one mode; otherwise null.
     */
    fun parse(reading: Reading): Metrics? {
        if (reading.packageName != MAPS_PACKAGE || reading.pairs.size != 1) {
            return null
        }
        /**
         * Exactly one mode must be signalled: an exit or verified-panel flag together with
         * previewStart is ambiguous and gives null, as does no flag at all.
         */
        val mode = when {
            (reading.navigationExit || reading.verifiedNavigationPanel) && !reading.previewStart -> Mode.NAVIGATION
            reading.previewStart && !reading.navigationExit && !reading.verifiedNavigationPanel -> Mode.PREVIEW
            else -> return null
        }
        val pair = reading.pairs.single()
        if (pair.distance.length > 24 || pair.duration.length > 32) {
            return null
        }
        val distance = distanceRegex.matchEntire(pair.distance) ?: return null
        val duration = durationRegex.matchEntire(pair.duration) ?: return null
        val hours = duration.groupValues[1].toIntOrNull() ?: 0
        val mins = duration.groupValues[2].toIntOrNull() ?: 0
        if (duration.groupValues[1].isEmpty() && duration.groupValues[2].isEmpty()) {
            return null
        }
        /**
         * Sixty or more minutes are accepted alone, as in "90 min", but not after an hour part, as
         * in "1 h 75 min".
         */
        if (hours > 0 && mins >= 60) {
            return null
        }
        /**
         * For example, "2 h 15 min" gives 135; the total must lie between 1 minute and 72 hours
         * (4320 minutes).
         */
        val minutes = (hours * 60) + mins
        if (minutes < 1 || minutes > 72 * 60) {
            return null
        }
        /**
         * A comma decimal separator is normalised, so "1,5 km" gives 1.5; metres shift three
         * places, so "850 m" gives 0.850.
         */
        var kilometres = distance.groupValues[1].replace(',', '.').toBigDecimalOrNull() ?: return null
        if (distance.groupValues[2] == "m") {
            kilometres = kilometres.movePointLeft(3)
        }
        /**
         * The regex admits values up to 99999.99, so this cap is what limits the result to 10000
         * kilometres.
         */
        if (kilometres < BigDecimal.ZERO || kilometres > BigDecimal("10000")) {
            return null
        }
        return Metrics(mode, pair.distance, pair.duration, kilometres, minutes)
    }

    private const val MAPS_PACKAGE: String = "com.google.android.apps.maps"
}
