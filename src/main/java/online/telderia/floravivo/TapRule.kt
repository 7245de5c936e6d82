package online.telderia.floravivo

/**
 * Decides whether a pointer interaction is an unambiguous TAP.
 *
 * Rules: ANY net displacement beyond touch slop disqualifies, never a minimum
 * velocity. A press held past [MAX_TAP_MS] is a hold, not a tap. Multi-touch never
 * counts, and a negative [durationMs] (an uptime difference) is rejected too.
 */
object TapRule {
    const val MAX_TAP_MS = 700L

    /**
     * Both bounds are inclusive: 0 ms and 700 ms count as taps, 701 ms does not.
     */
    fun isTap(movedBeyondSlop: Boolean, multiTouch: Boolean, durationMs: Long): Boolean =
        !movedBeyondSlop && !multiTouch && durationMs in 0..MAX_TAP_MS
}
