/*
 * Matches a whole utterance against one timer pattern and two reminder patterns, all built from
 * shared duration fragments, then converts the captured duration text to milliseconds.
 * extractDelayMs re-validates that text and sums it part by part, and results outside the accepted
 * range are dropped. A timer match takes precedence, and reminders may also carry a cleaned label.
 */
package online.telderia.floravivo

import kotlin.math.roundToLong

/**
 * Deterministic detection of timer/reminder commands ("set a timer for two minutes", "remind me
 * in 5 minutes to drink water") so they're answered locally. Anything it can't parse
 * returns null.
 */
object TimerIntent {
    enum class Kind { TIMER, REMINDER }

    data class Request(val kind: Kind, val delayMs: Long, val label: String? = null)

    /** Accepted delay range. */
    const val MIN_DELAY_MS = 3_000L
    const val MAX_DELAY_MS = 24L * 60 * 60 * 1000 // a day

    /** Units mapped to their length in seconds. */
    private val UNIT_SECONDS = mapOf(
        "second" to 1L, "seconds" to 1L, "sec" to 1L, "secs" to 1L,
        "minute" to 60L, "minutes" to 60L, "min" to 60L, "mins" to 60L,
        "hour" to 3600L, "hours" to 3600L, "hr" to 3600L, "hrs" to 3600L,
    )
    private val UNIT_ALT = UNIT_SECONDS.keys
        .sortedByDescending { it.length } // longest first so "minutes" wins over "min"
        .joinToString("|")

    /** Spoken numbers and fractions. */
    private val WORD_NUMBERS = mapOf(
        "a" to 1.0, "an" to 1.0, "one" to 1.0,
        "two" to 2.0, "three" to 3.0, "four" to 4.0, "five" to 5.0,
        "six" to 6.0, "seven" to 7.0, "eight" to 8.0, "nine" to 9.0,
        "ten" to 10.0, "eleven" to 11.0, "twelve" to 12.0,
        "fifteen" to 15.0, "twenty" to 20.0, "thirty" to 30.0,
        "forty" to 40.0, "forty-five" to 45.0, "fortyfive" to 45.0,
        "fifty" to 50.0, "sixty" to 60.0,
        "half" to 0.5, "quarter" to 0.25,
    )
    /**
     * Longest first so "forty-five" is tried before "forty" and "an" before "a".
     */
    private val NUM_WORDS_ALT = WORD_NUMBERS.keys
        .sortedByDescending { it.length }
        .joinToString("|") { Regex.escape(it) }

    /**
     * One quantity plus unit, also accepting "a half" or "a quarter" and filler such as "of an"
     * before the unit, e.g. "half an hour".
     */
    private val DURATION_PART = "(?:\\d+(?:\\.\\d+)?|(?:a\\s+)?(?:half|quarter)|$NUM_WORDS_ALT)\\s*(?:(?:of\\s+)?an?\\s+)?(?:$UNIT_ALT)\\b"
    /**
     * At most two parts, optionally joined by "and".
     */
    private val DURATION_PHRASE = "$DURATION_PART(?:\\s+(?:and\\s+)?$DURATION_PART)?"
    /**
     * Captures each part's quantity and unit for summing; it lacks the leading "a" of "a half",
     * which extractDelayMs strips first.
     */
    private val DURATION = Regex(
        "(?<qty>\\d+(?:\\.\\d+)?|half|quarter|$NUM_WORDS_ALT)\\s*(?:(?:of\\s+)?an?\\s+)?(?<unit>$UNIT_ALT)\\b",
        RegexOption.IGNORE_CASE,
    )

    private const val PREFIX = "(?:(?:hey\\s+)?flora[ ,]+)?(?:please\\s+)?"
    private const val REMINDER_HEAD = "(?:remind\\s+me|set\\s+(?:an?\\s+)?reminder|reminder)"

    private val TIMER_COMMAND = Regex(
        "$PREFIX(?:(?:set|start)\\s+(?:an?\\s+)?(?:timer|alarm)\\s+(?:(?:for|in)\\s+)?|(?:timer|alarm)\\s+for\\s+|wake\\s+me\\s+in\\s+)(?<duration>$DURATION_PHRASE)(?:\\s+please)?",
        RegexOption.IGNORE_CASE,
    )
    private val REMINDER_DURATION_FIRST = Regex(
        "$PREFIX$REMINDER_HEAD\\s+(?:in|for)\\s+(?<duration>$DURATION_PHRASE)(?:\\s+(?:to|that|about)\\s+(?<label>.+))?",
        RegexOption.IGNORE_CASE,
    )
    private val REMINDER_LABEL_FIRST = Regex(
        "$PREFIX$REMINDER_HEAD\\s+(?:to|that|about)\\s+(?<label>.+)\\s+in\\s+(?<duration>$DURATION_PHRASE)",
        RegexOption.IGNORE_CASE,
    )

    fun parse(saidRaw: String): Request? {
        val s = saidRaw.trim()
        if (s.isEmpty() || s.length > 240) return null
        // A trailing '?' is kept, so a question form fails every full-string match.
        val said = s.trimEnd('.', '!', ',').trimEnd()

        // Try the timer-only form first, then the reminder forms — first full-string match wins.
        val timerMatch = TIMER_COMMAND.matchEntire(said)
        val reminderDurationFirst = REMINDER_DURATION_FIRST.matchEntire(said)
        // Duration-first is kept separately because its nullness later tells which reminder form
        // matched.
        val reminderMatch = reminderDurationFirst ?: REMINDER_LABEL_FIRST.matchEntire(said)
        val m = timerMatch ?: reminderMatch ?: return null

        // Every pattern requires the duration group, so the assertion holds for any match.
        val durationText = m.groups["duration"]!!.value
        val delayMs = extractDelayMs(durationText) ?: return null
        // Bounds are inclusive: "2 seconds" (2000 ms) is rejected, while "24 hours" (86,400,000
        // ms) is accepted.
        if (delayMs !in MIN_DELAY_MS..MAX_DELAY_MS) return null

        if (timerMatch != null) return Request(Kind.TIMER, delayMs)

        // Reminder: when written label-first, the duration is appended back onto the label.
        var label = m.groups["label"]?.value
        // E.g. "remind me to stretch in 10 minutes" gives the label "stretch in 10 minutes" and
        // 600,000 ms.
        if (label != null && reminderDurationFirst == null) label = "$label in $durationText"
        // Cleanup also drops a trailing '?' and caps the label at 120 characters; a blank result
        // becomes null.
        label = label
            ?.trim()
            ?.trimEnd('.', '!', '?', ',')
            ?.take(120)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        return Request(Kind.REMINDER, delayMs, label)
    }

    /** Sums every "<number> <unit>" in the duration phrase, so "1 hour 30 minutes" → 5400000ms. */
    private fun extractDelayMs(duration: String): Long? {
        // Re-checks the captured text on its own so only a recognised phrase is summed.
        if (!Regex(DURATION_PHRASE, RegexOption.IGNORE_CASE).matches(duration)) return null
        // Turns "a quarter of an hour" into "quarter of an hour", which DURATION reads as 0.25 ×
        // 3600 = 900 s.
        val parseableDuration = duration.replace(Regex("""\ba\s+(?=half|quarter)""", RegexOption.IGNORE_CASE), "")
        var totalSeconds = 0.0
        for (d in DURATION.findAll(parseableDuration).toList()) {
            val qty = parseQty(d.groups["qty"]!!.value) ?: return null
            val secondsPerUnit = UNIT_SECONDS[d.groups["unit"]!!.value.lowercase()] ?: return null
            totalSeconds += qty * secondsPerUnit
        }
        // Rejects totals such as "0 minutes" that sum to zero.
        if (!totalSeconds.isFinite() || totalSeconds <= 0) return null
        return (totalSeconds * 1000).roundToLong()
    }

    /**
     * Digits are tried first, so "1.5 hours" gives 1.5; otherwise the lowercased word is looked
     * up, and unknown words yield null.
     */
    private fun parseQty(raw: String): Double? = raw.toDoubleOrNull() ?: WORD_NUMBERS[raw.lowercase()]
}
