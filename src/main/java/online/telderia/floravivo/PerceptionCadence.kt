package online.telderia.floravivo

/** Camera cadence is hot-path work: stay sparse while absent yet track motion quickly. */
internal object PerceptionCadence {
    /** Scene classification is not an immediate-motion signal, so it runs
     *  at most once a second and every five seconds while absent. */
    fun sceneInterval(absent: Boolean, lookFast: Boolean, gestureFast: Boolean): Long =
        if (absent && !lookFast && !gestureFast) 5_000L else 1_000L

    /**
     * Frame interval in ms. Fast look or gesture tracking overrides everything, and absence is
     * sparser: 2000 ms, or 1000 ms while charging.
     */
    fun interval(charging: Boolean, absent: Boolean, lookFast: Boolean, gestureFast: Boolean): Long = when {
        lookFast || gestureFast -> 150L
        absent && charging -> 1_000L
        absent -> PerceptionService.BATTERY_IDLE_MIN_INTERVAL_MS
        charging -> PerceptionService.CHARGER_MIN_INTERVAL_MS
        else -> PerceptionService.BATTERY_MIN_INTERVAL_MS
    }
}
