/*
 * parse tidies the utterance and strips a leading wake phrase and politeness words. It then tries
 * an add request, a contact lookup and a calendar read, in that order, and returns the first that
 * fits. add finds the day, time, calendar and length phrases with separate patterns and takes the
 * title from the text before the earliest of them. It builds a Draft in the zone of now. An add
 * request without a time, or with an impossible one, carries a problem instead of a draft.
 */
package online.telderia.floravivo.phonedata

import java.time.DayOfWeek
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters

/**
 * Recognition of spoken calendar and contacts requests: reading a range of the
 * calendar, drafting an event to add (never added until confirmed), and
 * looking up a person's number or e-mail address. Anything else is null.
 */
object PhoneDataIntent {

    sealed class Request {
        data class CalendarRead(val range: CalendarRules.Range) : Request()

        /** A null [draft] is answered with [problem], or with the add format. */
        data class CalendarAdd(val draft: Draft?, val problem: String?) : Request()

        data class ContactFind(val name: String, val field: ContactLookup.Field) : Request()
    }

    /** An event as understood from the words; [note] tells how a bare hour was read. */
    data class Draft(val title: String, val start: ZonedDateTime, val end: ZonedDateTime, val note: String?)

    /**
     * Every part is optional, so it strips, for example, "hey flora, could you please " and
     * otherwise matches nothing.
     */
    private val LEAD = Regex("^(?:(?:hey |ok |okay )?flora[,:]? )?(?:please )?(?:(?:can|could|would|will) you )?(?:please )?", RegexOption.IGNORE_CASE)
    private val CALENDAR = "(?:calendar|schedule|agenda|diary)"
    private val ADD = Regex("^(?:add|put|schedule|book|create)\\s+(.+)$", RegexOption.IGNORE_CASE)
    /**
     * Either a read verb with a calendar word later on, as in "what's on my calendar today", or a
     * question about the next event.
     */
    private val READ = Regex("^(?:what(?:'s| is| do i have| have i got)|read|check|show(?: me)?|tell me|am i busy|do i have anything)\\b.*\\b$CALENDAR\\b.*$|^(?:what(?:'s| is)|when(?:'s| is)) (?:my )?next (?:event|meeting|appointment)$", RegexOption.IGNORE_CASE)
    /**
     * The lazy name ends at the apostrophe: "what's Sam's mobile number" gives "Sam" and "number".
     */
    private val CONTACT_OWNED = Regex("^(?:(?:what(?:'s| is)|tell me|give me|find|look up|get|show me)\\s+)?(.+?)'s?\\s+(?:(?:mobile|cell|phone|telephone)\\s+)?(number|email|e-mail|email address|e-mail address)$", RegexOption.IGNORE_CASE)
    /**
     * The groups come in reverse order here (field first, then name), which parse swaps back.
     */
    private val CONTACT_FOR = Regex("^(?:what(?:'s| is)|tell me|give me|find|look up|get|show me)\\s+(?:the\\s+)?(?:(?:mobile|cell|phone|telephone)\\s+)?(number|email|e-mail|email address|e-mail address)\\s+(?:for|of)\\s+(.+)$", RegexOption.IGNORE_CASE)
    /**
     * Stops pronouns and articles being used as names: "give me the number for that" gives "that"
     * and finds no contact.
     */
    private val NOT_NAMES = setOf("my", "your", "his", "her", "their", "our", "the", "a", "this", "that")

    /**
     * Group 1 is today/tonight/tomorrow, group 2 is "next ", and group 3 is the weekday.
     */
    private val DAY = Regex("\\b(?:on\\s+)?(?:(today|tonight|tomorrow)|(next\\s+)?(monday|tuesday|wednesday|thursday|friday|saturday|sunday))\\b", RegexOption.IGNORE_CASE)
    /**
     * Groups: 1 noon, 2 digit hour, 3 minutes, 4 its am/pm, 5 word hour, 6 its am/pm; (?!\w)
     * instead of \b lets a match end on the dot of "p.m.".
     */
    private val TIME = Regex("\\bat\\s+(?:(noon|midday)|(\\d{1,2})(?::(\\d{2}))?\\s*(a\\.m\\.?|p\\.m\\.?|am|pm)?|(one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve)(?:\\s+o'clock)?\\s*(a\\.m\\.?|p\\.m\\.?|am|pm)?)(?!\\w)", RegexOption.IGNORE_CASE)
    private val LENGTH = Regex("\\bfor\\s+(?:(an|one|\\d{1,2})\\s+hours?|(\\d{1,3})\\s+minutes?|half an hour)\\b", RegexOption.IGNORE_CASE)
    /**
     * The leading whitespace is part of the match, so its start cuts the title just after the last
     * title word.
     */
    private val TO_CALENDAR = Regex("\\s*\\b(?:to|in|on|into)\\s+(?:my\\s+|the\\s+)?$CALENDAR\\b", RegexOption.IGNORE_CASE)
    /**
     * A word's index plus one is its hour.
     */
    private val WORDS = listOf("one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven", "twelve")

    /**
     * Only the emptiness of tools is looked at here.
     */
    fun parse(said: String, now: ZonedDateTime, tools: Set<PhoneDataTool>): Request? {
        // An edition without phone-data tools leaves these words to the assistant.
        if (tools.isEmpty()) return null
        // Curly apostrophes become straight ones so "what’s" matches the patterns; trailing
        // punctuation goes before LEAD is stripped.
        val s = said.replace('\u2019', '\'').replace(Regex("\\s+"), " ").trim()
            .trimEnd('?', '.', '!').trim().replace(LEAD, "").trim()
        if (s.isEmpty()) return null
        // An add that add() rejects falls through to the contact and read patterns.
        ADD.matchEntire(s)?.let { m -> add(m.groupValues[1], now)?.let { return it } }
        (CONTACT_FOR.matchEntire(s)?.let { it.groupValues[2] to it.groupValues[1] }
            ?: CONTACT_OWNED.matchEntire(s)?.let { it.groupValues[1] to it.groupValues[2] })
            ?.let { (name, what) ->
                val who = name.trim()
                if (who.isNotEmpty() && who.lowercase() !in NOT_NAMES) {
                    // "email" and "e-mail" both contain "mail"; "number" means a phone number.
                    val field = if (what.lowercase().contains("mail")) ContactLookup.Field.EMAIL else ContactLookup.Field.PHONE
                    return Request.ContactFind(who, field)
                }
            }
        if (READ.matches(s)) {
            val l = s.lowercase()
            val range = when {
                // "next" alone means the single next event; "next week" and "next 7" fall through
                // to WEEK.
                Regex("\\bnext\\b").containsMatchIn(l) && !l.contains("next week") && !l.contains("next 7") -> CalendarRules.Range.NEXT
                Regex("\\b(?:today|tonight)\\b").containsMatchIn(l) -> CalendarRules.Range.TODAY
                Regex("\\btomorrow\\b").containsMatchIn(l) -> CalendarRules.Range.TOMORROW
                Regex("\\bweek\\b").containsMatchIn(l) -> CalendarRules.Range.WEEK
                else -> CalendarRules.Range.DEFAULT
            }
            return Request.CalendarRead(range)
        }
        // Null leaves the words to the assistant.
        return null
    }

    /** The add request in [rest], or null when it names neither the calendar nor a day or time. */
    private fun add(rest: String, now: ZonedDateTime): Request? {
        val day = DAY.find(rest)
        val time = TIME.find(rest)
        val toCalendar = TO_CALENDAR.find(rest)
        // "add milk" names no day, time or calendar, so it is not a calendar request.
        if (day == null && time == null && toCalendar == null) return null
        val length = LENGTH.find(rest)
        // The title is what comes before the first when-words or calendar words.
        val cut = listOfNotNull(day, time, toCalendar, length).minOf { it.range.first }
        val title = rest.substring(0, cut).trim().removePrefix("an event ").removePrefix("a meeting ").trim()
        if (time == null) {
            // An empty title gives no problem text, so the caller answers with the add format.
            return Request.CalendarAdd(null, if (title.isEmpty()) null else "What time should I add $title? For example, add $title to my calendar tomorrow at 3pm.")
        }
        val g = time.groupValues
        var note: String? = null
        val clock = when {
            g[1].isNotEmpty() -> LocalTime.NOON
            else -> {
                val hour = if (g[2].isNotEmpty()) g[2].toInt() else WORDS.indexOf(g[5].lowercase()) + 1
                val minute = g[3].toIntOrNull() ?: 0
                val half = (g[4].ifEmpty { g[6] }).lowercase().replace(".", "")
                // With am or pm the hour must be 1 to 12, so "at 15pm" is refused.
                if (hour !in 0..23 || minute !in 0..59 || (half.isNotEmpty() && hour !in 1..12)) {
                    return Request.CalendarAdd(null, "I did not catch a valid time.")
                }
                val h24 = when {
                    // 12am becomes 0, 12pm becomes 12, and 3pm becomes 15.
                    half == "am" -> hour % 12
                    half == "pm" -> hour % 12 + 12
                    // A bare hour from one to six is an afternoon hour, and one from seven to eleven
                    // tonight an evening hour; the note says so.
                    hour in 1..6 || (hour in 7..11 && day?.groupValues?.get(1).equals("tonight", true)) ->
                        (hour + 12).also { note = "I took ${time.value.removePrefix("at ").trim()} as $it:00." }
                    else -> hour
                }
                LocalTime.of(h24, minute)
            }
        }
        val date = when (val d = day?.groupValues) {
            // With no day named, the date is today even if that hour has already passed.
            null -> now.toLocalDate()
            else -> when {
                d[1].equals("tomorrow", true) -> now.toLocalDate().plusDays(1)
                d[1].isNotEmpty() -> now.toLocalDate()
                else -> {
                    val weekday = DayOfWeek.valueOf(d[3].uppercase())
                    // On a Wednesday, "friday" and "next friday" both give the Friday two days
                    // later; only on the weekday itself does nextOrSame keep today.
                    now.toLocalDate().with(if (d[2].isEmpty()) TemporalAdjusters.nextOrSame(weekday) else TemporalAdjusters.next(weekday))
                }
            }
        }
        // If neither group is set, the phrase was "half an hour", which gives 30.
        val minutes = length?.groupValues?.let { l ->
            when {
                // "an" and "one" are not digits, so they count as one hour; "2 hours" gives 120.
                l[1].isNotEmpty() -> (l[1].toLongOrNull() ?: 1L) * 60L
                l[2].isNotEmpty() -> l[2].toLong()
                else -> 30L
            }
        } ?: CalendarRules.DEFAULT_MINUTES
        // The time is placed in the zone of now; in a daylight-saving gap, ZonedDateTime.of moves
        // it forward.
        val start = ZonedDateTime.of(date, clock, now.zone)
        return Request.CalendarAdd(Draft(title, start, start.plusMinutes(minutes), note), null)
    }
}
