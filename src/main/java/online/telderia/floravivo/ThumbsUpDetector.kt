package online.telderia.floravivo

/**
 * Emits THUMBS_UP once the score stays at or above [GestureConfig.thumbsMinScore]
 * for `thumbsStreakMin` consecutive frames (hysteresis), fires only once per
 * hold, then stays silent for `thumbsCooldownMs` so it cannot strobe if the user
 * keeps the thumb extended. Injectable clock. A score below the minimum resets
 * the streak, which *re-arms* a new fire.
 */
class ThumbsUpDetector(
    private val cfg: GestureConfig = GestureConfig(),
    private val clock: () -> Long = { Clocks.elapsed() },
) {
    private var streak = 0
    private var firedThisHold = false
    // -1 means never fired, so the first fire ignores the cooldown whatever the clock reads.
    private var lastFiredAt = -1L

    fun onScore(score: Float): Gesture? {
        if (score < cfg.thumbsMinScore) {
            streak = 0
            firedThisHold = false
            return null
        }
        streak++
        if (firedThisHold || streak < cfg.thumbsStreakMin) return null
        val now = clock()
        // While cooling down the streak keeps growing, so the fire lands on the first held frame
        // after the cooldown ends.
        if (lastFiredAt >= 0 && now - lastFiredAt < cfg.thumbsCooldownMs) return null
        lastFiredAt = now
        firedThisHold = true
        streak = 0
        return Gesture.THUMBS_UP
    }

    // lastFiredAt is kept, so the cooldown still applies after a reset.
    fun reset() {
        streak = 0
        firedThisHold = false
    }
}
