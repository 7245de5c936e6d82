/*
 * Turns one spoken question about dates into a short English reply, using only the local date
 * taken from the supplied time. answer normalises the text, then tries the regex shapes in a fixed
 * order, and the first full match wins. Month-day shapes go through dateOf to become a LocalDate,
 * and relative shapes go through shifted. The regexes and lookup maps are immutable, so calls
 * share no mutable state.
 */
package online.telderia.floravivo

import java.time.DateTimeException
import java.time.LocalDate
import java.time.MonthDay
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Calendar arithmetic for voice questions — "what's the date in three weeks",
 * "how many days until 4 July", "what day is 25 December on". These are
 * deterministic, but they depend on today's date. Pure code: no model,
 * no network.
 */
object DateMath {

    /**
     * Returns null when no shape matches or the date is rejected. The date comes from now's own
     * zone, so the same instant can give different answers in different zones.
     */
    fun answer(said: String, now: ZonedDateTime): QuickAnswer.Result? {
        // For example, "What’s the date in 3 weeks?" becomes "what's the date in 3 weeks", so the
        // patterns only need to handle lowercase text with straight apostrophes.
        val q = said.trim().lowercase().replace('’', '\'').trimEnd('?', '.', '!').trim()
        // Longer input is rejected before any regex runs.
        if (q.isEmpty() || q.length > 90) return null
        val today = now.toLocalDate()

        // --- what day is the 4th of July (2026)? ------------------------------
        (WEEKDAY_OF.matchEntire(q) ?: WEEKDAY_ON.matchEntire(q))?.let { m ->
            val (d, explicitYear) = dateOf(m, today) ?: return null
            // Only dates strictly before today take "was".
            val tense = if (!d.isEqual(today) && d.isBefore(today)) "was" else "is"
            // The year is repeated only when the speaker said one, because dateOf flags an
            // inferred year with false.
            val what = if (explicitYear) "${dayMonth(d)} ${d.year}" else dayMonth(d)
            return QuickAnswer.Result("$what $tense a ${weekday(d)}.")
        }

        // --- how many days until 26 December? ---------------------------------
        DAYS_UNTIL.matchEntire(q)?.let { m ->
            val (d, _) = dateOf(m, today) ?: return null
            // Without an explicit year, dateOf resolves the date to today or later, so a negative
            // count only happens when a past year was spoken.
            val days = ChronoUnit.DAYS.between(today, d)
            val when_ = dayMonth(d)
            return QuickAnswer.Result(
                when {
                    days == 0L -> "That's today, $when_."
                    days == 1L -> "That's tomorrow, $when_."
                    days == -1L -> "That was yesterday, $when_."
                    days > 1L -> "$days days until $when_."
                    else -> "${-days} days ago, $when_."
                }
            )
        }

        // --- how many days since 25 December? ---------------------------------
        DAYS_SINCE.matchEntire(q)?.let { m ->
            val (d, _) = dateOf(m, today, past = true) ?: return null
            // With past = true the inferred date is today or earlier, so the else branch needs an
            // explicit future year.
            val days = ChronoUnit.DAYS.between(d, today)
            val when_ = dayMonth(d)
            return QuickAnswer.Result(
                when {
                    days == 0L -> "That's today, $when_."
                    days == 1L -> "That was yesterday, $when_."
                    days > 1L -> "$days days since $when_."
                    else -> "That's in ${-days} days, $when_."
                }
            )
        }

        // --- what is the date in three weeks? ---------------------------------
        DATE_IN.matchEntire(q)?.let { m -> return shifted(m, today, +1) }
        // Unlike DATE_IN, this shape requires "from now" or "from today" and does not start with
        // "in".
        DATE_FROM_NOW.matchEntire(q)?.let { m -> return shifted(m, today, +1) }
        DATE_AGO.matchEntire(q)?.let { m -> return shifted(m, today, -1) }

        return null
    }

    // ---- shapes --------------------------------------------------------------

    private const val COUNT = "(\\d{1,3}|a|an|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve)"
    /**
     * Every alternative must be a key in MONTHS, or the lookup in dateOf returns null.
     */
    private const val MONTH_ALT =
        "january|february|march|april|may|june|july|august|september|october|november|december|" +
            "jan|feb|mar|apr|jun|jul|aug|sept|sep|oct|nov|dec"

    // "4 july", "the 4th of july", "4 july 2026", "july 4", "july 4, 2026".
    private const val DATE_EXPR =
        "(?:the )?(?:(\\d{1,2})(?:st|nd|rd|th)? (?:of )?($MONTH_ALT)(?:,? (\\d{4}))?|" +
            "($MONTH_ALT) (\\d{1,2})(?:st|nd|rd|th)?(?:,? (\\d{4}))?)"

    /**
     * Has no capturing groups, so group numbering in every pattern starts with the question's own
     * groups.
     */
    private const val LEAD = "^(?:(?:hey flora|hi flora|flora)[, ]+)?(?:please )?"

    // What day is the 4th of July (2026)?
    private val WEEKDAY_OF = Regex("$LEAD" + "what(?:'s| is)? (?:the )?(?:day|weekday|day of the week)(?: of the week)?" +
        "(?: is| was| will be)? (?:it )?(?:on )?$DATE_EXPR$")

    // What day does 25 December fall on? — "did" for the past.
    private val WEEKDAY_ON = Regex("$LEAD" + "what day (?:is|was|will be|does|did) $DATE_EXPR(?: fall on| fall)?$")

    // How many days until 26 December? How long until 4 July?
    private val DAYS_UNTIL = Regex("$LEAD" + "how (?:many days|long)(?: is it| are there| do i have| do we have)? " +
        "(?:until|till|to|before) $DATE_EXPR$")

    // How many days since 25 December?
    private val DAYS_SINCE = Regex("$LEAD" + "how (?:many days|long)(?: has it been| ago was| is it| has been)? " +
        "since $DATE_EXPR$")

    /**
     * Group 1 is the count and group 2 is the unit, which is what shifted reads.
     */
    private val DATE_IN = Regex("$LEAD" + "what(?:'s| is| will| would)? (?:the )?(?:date|day)" +
        "(?: be| will it be| is it)?(?: going to be)? in $COUNT (days?|weeks?)(?: from now| time)?$")

    private val DATE_FROM_NOW = Regex("$LEAD" + "what(?:'s| is| will| would)? (?:the )?(?:date|day)" +
        "(?: be| will it be)? $COUNT (days?|weeks?) from (?:now|today)$")

    private val DATE_AGO = Regex("$LEAD" + "what(?:'s| is| was)? (?:the )?(?:date|day)" +
        "(?: it was| was it)? $COUNT (days?|weeks?) ago$")

    // "four weeks from today", "3 weeks from now".
    private fun shifted(m: MatchResult, today: LocalDate, sign: Int): QuickAnswer.Result? {
        // The count is limited to 1..400 units, so "0 days" or "999 weeks" gives no answer.
        val n = countOf(m.groupValues[1]) ?: return null
        if (n <= 0 || n > 400) return null
        val weeks = m.groupValues[2].startsWith("week")
        // Example: on Tuesday 10 March 2026, "in three weeks" adds 21 days and gives "It will be
        // Tuesday 31 March 2026."
        val target = today.plusDays(sign.toLong() * if (weeks) n * 7L else n.toLong())
        val lead = if (sign > 0) "It will be" else "It was"
        return QuickAnswer.Result("$lead ${LONG.format(target)}.")
    }

    /**
     * Digits are tried first, and words like "a" or "twelve" fall back to SMALL_NUMBERS.
     */
    private fun countOf(raw: String): Int? = raw.toIntOrNull() ?: SMALL_NUMBERS[raw]

    /** Resolve the date expression's groups to a date. Null for nonsense like the 31st of February. */
    private fun dateOf(m: MatchResult, today: LocalDate, past: Boolean = false): Pair<LocalDate, Boolean>? {
        // Groups 1–3 hold day, month and year for "4 july 2026". Groups 4–6 hold month, day and
        // year for "july 4, 2026". Adding a capturing group earlier in a pattern would shift these
        // indices.
        val g = (1..6).map { m.groupValues[it] }
        // An unmatched group reads as an empty string, so ifEmpty picks whichever ordering
        // matched.
        val day = (g[0].ifEmpty { g[4] }).toIntOrNull() ?: return null
        val month = MONTHS[g[1].ifEmpty { g[3] }] ?: return null
        val explicitYear = g[2].ifEmpty { g[5] }
        if (explicitYear.isNotEmpty()) {
            val year = explicitYear.toInt()
            if (year !in 1900..2200) return null
            return try {
                // LocalDate.of throws for "29 february 2027", which then yields null.
                LocalDate.of(year, month, day) to true
            } catch (e: DateTimeException) {
                null
            }
        }
        val md = try {
            // MonthDay allows 29 February but throws for 30 February.
            MonthDay.of(month, day)
        } catch (e: DateTimeException) {
            return null
        }
        val direction = if (past) -1 else 1
        // Nine candidate years are tried because 29 February can be eight years from the next
        // valid one. Example: on 1 March 2026 the search skips 2026 and 2027 and lands on 29
        // February 2028.
        val resolved = (0..8)
            .mapNotNull { offset ->
                // Years LocalDate cannot represent are skipped rather than thrown.
                val y = today.year + direction * offset
                if (y in LocalDate.MIN.year..LocalDate.MAX.year && md.isValidYear(y)) md.atYear(y) else null
            }
            .firstOrNull { if (past) !it.isAfter(today) else !it.isBefore(today) }
            ?: return null
        return resolved to false
    }

    /**
     * English names are always used, whatever the device locale.
     */
    private fun weekday(d: LocalDate): String = d.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)

    private fun dayMonth(d: LocalDate): String =
        "${d.dayOfMonth} ${d.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH)}"

    /**
     * Gives output like "Saturday 4 July 2026".
     */
    private val LONG = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.ENGLISH)

    private val MONTHS = buildMap {
        listOf(
            "january" to 1, "february" to 2, "march" to 3, "april" to 4, "may" to 5, "june" to 6,
            "july" to 7, "august" to 8, "september" to 9, "october" to 10, "november" to 11, "december" to 12,
        ).forEach { (full, n) ->
            put(full, n)
            // Adds three-letter keys like "jan". For "may" this puts the same key twice.
            put(full.take(3), n)
        }
        put("sept", 9)
    }

    /**
     * "a" and "an" count as 1, so "in a week" means 7 days.
     */
    private val SMALL_NUMBERS = mapOf(
        "a" to 1, "an" to 1, "one" to 1, "two" to 2, "three" to 3, "four" to 4, "five" to 5, "six" to 6,
        "seven" to 7, "eight" to 8, "nine" to 9, "ten" to 10, "eleven" to 11, "twelve" to 12,
    )
}
