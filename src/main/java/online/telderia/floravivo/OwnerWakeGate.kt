package online.telderia.floravivo

/**
 * Timing-only wake gate for privileged route activation. It never authenticates
 * an owner and is fail-closed unless a fresh face was seen and, if the face has
 * since turned away, that happened less than a second ago.
 */
internal class OwnerWakeGate {
    private var seenAt: Long? = null
    private var awayAt: Long? = null

    fun observe(looking: Boolean, nowMs: Long) {
        if (looking) {
            seenAt = nowMs
            awayAt = null
        } else if (awayAt == null) {
            awayAt = nowMs
        }
    }

    /** True only for an owner-looking frame within the fresh perception
     *  window, allowing a look-away of less than one second. */
    fun allowed(nowMs: Long, onScreen: Boolean): Boolean {
        val seen = seenAt
        // The face must have been seen within the last 1800 ms. A timestamp earlier than seenAt
        // also fails.
        if (!onScreen || seen == null || nowMs - seen !in 0..1800) return false
        val away = awayAt
        return away == null || nowMs - away in 0..999
    }

    fun reset() {
        seenAt = null
        awayAt = null
    }
}
