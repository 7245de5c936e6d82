package online.telderia.floravivo

/** Converts whole-speech silence preferences into native recognizer endpoint timings. */
class SpeechTimingPolicy(
    var mode: Mode = Mode.AUTO,
    learnedGraceMs: Long = DEFAULT_AUTO_GRACE_MS,
) {
    enum class Mode { AUTO, QUICK, PATIENT }

    /**
     * A stored or passed value outside 1400..2300 ms is clamped into range.
     */
    var learnedGraceMs: Long = learnedGraceMs.coerceIn(MIN_AUTO_GRACE_MS, MAX_AUTO_GRACE_MS)
        private set

    /** Recognizer grace after native speech ends, before the full user-observable silence target. */
    fun graceMs(segment: String = ""): Long {
        val requested = when (mode) {
            Mode.AUTO -> learnedGraceMs
            Mode.QUICK -> 300L
            Mode.PATIENT -> 2_300L
        }
        val finalToken = segment.trim().trimEnd('.', '!', '?', ',').lowercase()
            .split(Regex("\\s+")).lastOrNull().orEmpty()
        // A trailing conjunction or article suggests an unfinished sentence. For example, QUICK
        // "call mum and" waits 1600 ms instead of 300.
        return if (finalToken in CONTINUATIONS) maxOf(requested, 1_600L) else requested
    }

    fun resumedAfterEndpoint(gapMs: Long) {
        // Only automatic mode learns, and only from gaps of 200..2000 ms.
        if (mode != Mode.AUTO || gapMs !in 200L..2_000L) return
        val observed = (gapMs + 350L).coerceIn(MIN_AUTO_GRACE_MS, MAX_AUTO_GRACE_MS)
        // The new value keeps two thirds of the old one. For example, learned 1800 with gap 900
        // gives observed 1250, clamped to 1400, so (3600+1400)/3 = 1666.
        learnedGraceMs = ((learnedGraceMs * 2 + observed) / 3).coerceIn(MIN_AUTO_GRACE_MS, MAX_AUTO_GRACE_MS)
    }

    /** Estimated silence target: the grace value plus the native silence window. */
    fun targetPauseMs(): Long = graceMs() + NATIVE_SILENCE_MS

    fun description(): String {
        // Rounds to tenths of a second. The AUTO default of 1800+700 = 2500 ms gives 25, shown as
        // "2.5".
        val seconds = (targetPauseMs() + 50L) / 100L
        val aiming = "${seconds / 10}.${seconds % 10}"
        val modeLabel = when (mode) {
            Mode.AUTO -> "Automatic listening: I adapt to your pauses."
            Mode.QUICK -> "Quick listening."
            Mode.PATIENT -> "Patient listening."
        }
        // Singular only at exactly 1.0, which is QUICK: 300+700 ms.
        return "$modeLabel I currently aim for about $aiming ${if (seconds == 10L) "second" else "seconds"} " +
            "of silence before finishing the listen. I may wait longer for an unfinished sentence. " +
            "Speech recognition and generating my reply take extra time."
    }

    companion object {
        const val MIN_AUTO_GRACE_MS = 1_400L
        const val MAX_AUTO_GRACE_MS = 2_300L

        // Added on top of the grace value to estimate the full silence target.
        const val NATIVE_SILENCE_MS = 700L
        const val DEFAULT_AUTO_GRACE_MS = 1_800L
        private val CONTINUATIONS = setOf(
            "and", "but", "because", "then", "to", "the", "a", "an", "if", "when", "or",
        )
    }
}
