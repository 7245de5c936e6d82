/*
 * Cycles through a fixed timeline of moods for a preview: at wraps the elapsed time into one cycle
 * and returns the step whose time slot contains it.
 */
package online.telderia.floravivo

object FacePreviewDemo {
    data class Step(val mood: Mood, val speaking: Boolean, val durationMs: Long, val label: String)

    val STEPS = listOf(
        Step(Mood.IDLE,      false, 2400, "Idle"),
        Step(Mood.LISTENING, false, 2000, "Listening"),
        Step(Mood.THINKING,  false, 1900, "Thinking"),
        Step(Mood.SPEAKING,  true,  2600, "Speaking"),
        Step(Mood.HAPPY,     false, 2000, "Happy"),
        Step(Mood.RESTING,   false, 2400, "Resting"),
    )

    val CYCLE_MS = STEPS.sumOf { it.durationMs }

    fun at(elapsedMs: Long): Step {
        var t = if (elapsedMs < 0) 0L else elapsedMs
        // CYCLE_MS is 13300, so 16300 wraps to 3000; that is past Idle's 2400, and the remaining
        // 600 falls inside Listening; negative times are clamped to 0 first.
        t %= CYCLE_MS
        for (s in STEPS) {
            if (t < s.durationMs) return s
            t -= s.durationMs
        }
        return STEPS.last()
    }
}
