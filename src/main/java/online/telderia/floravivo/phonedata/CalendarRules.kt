package online.telderia.floravivo.phonedata

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.PriorityQueue

/**
 * Platform-independent calendar rules: which days a range covers, which events fall
 * into it, how results are cut and cleaned, and whether a proposed event is acceptable.
 */
object CalendarRules {

    /** Upper bound on rows read per query. */
    const val MAX_SCAN = 2_000
    /**
     * The number of matches scan keeps, which is the keepCap default.
     */
    const val KEEP_CAP = 100
    /** At most ten events, in order. */
    const val MAX_EVENTS = 10
    /** A title is capped at 100 characters. */
    const val MAX_TITLE = 100
    const val MAX_SPOKEN_TITLE = 80
    const val MAX_LOCATION = 80
    const val WEEK_DAYS = 7L
    const val WINDOW_DAYS = 14L
    const val DEFAULT_MINUTES = 60L
    /** How far ahead a new event may start. */
    const val MAX_AHEAD_DAYS = 730L
    /** How far in the past a new event may still start. */
    const val PAST_GRACE_MS = 5 * 60 * 1000L
    /** Longest allowed event. */
    const val MAX_MINUTES = 24 * 60L
    /** CalendarContract access level from which a calendar is writable. */
    const val ACCESS_CONTRIBUTOR = 500

    /** Time ranges a calendar question can ask about. */
    enum class Range { TODAY, TOMORROW, WEEK, DEFAULT, NEXT }

    /**
     * The clock and zone are passed in, so one request uses a single instant and zone
     * throughout.
     */
    fun window(range: Range, now: ZonedDateTime): Window {
        val zone = now.zone
        val today = now.toLocalDate()
        val from = now.toInstant().toEpochMilli()

        fun startOfDay(day: LocalDate) = day.atStartOfDay(zone).toInstant().toEpochMilli()

        return when (range) {
            // Today starts at the current instant, not at midnight, so only events still running
            // or still to come match.
            Range.TODAY -> Window(from, startOfDay(today.plusDays(1)), today, today.plusDays(1), zone)
            Range.TOMORROW -> Window(
                fromMs = startOfDay(today.plusDays(1)),
                toMs = startOfDay(today.plusDays(2)),
                firstDay = today.plusDays(1),
                endDay = today.plusDays(2),
                zone = zone,
            )
            // The end day is exclusive, so the window covers today and the six days after it.
            Range.WEEK -> Window(from, startOfDay(today.plusDays(WEEK_DAYS)), today, today.plusDays(WEEK_DAYS), zone)
            Range.DEFAULT, Range.NEXT -> Window(from, startOfDay(today.plusDays(WINDOW_DAYS)), today, today.plusDays(WINDOW_DAYS), zone)
        }
    }

    /** The human name of the window, for answers about a range that came back empty. */
    fun rangeWords(range: Range): String = when (range) {
        Range.TODAY -> "today"
        Range.TOMORROW -> "tomorrow"
        Range.WEEK -> "the next 7 days"
        Range.DEFAULT, Range.NEXT -> "the next 14 days"
    }

    /**
     * Brings text onto one line without control characters, collapses whitespace and
     * cuts it to maxChars, marking a cut with an ellipsis.
     */
    internal fun clean(text: String, maxChars: Int): String {
        // A cap of at least 1 keeps take(cap - 1) from going negative. With a cap of 1, any longer
        // text becomes a lone ellipsis.
        val cap = maxChars.coerceAtLeast(1)
        // Control characters such as newlines and tabs are removed rather than replaced, so words
        // split only by a newline are joined.
        val oneLine = text.filterTo(StringBuilder(text.length)) { it.isISOControl().not() || it == ' ' }
        val collapsed = oneLine.toString().replace(Regex("\\s+"), " ").trim()
        if (collapsed.length <= cap) return collapsed
        // One character is reserved for the ellipsis, so the result never exceeds cap. With cap 5,
        // "abcdefg" becomes "abcd…".
        var tail = collapsed.take(cap - 1)
        // Don't leave half a surrogate pair at the end.
        if (tail.isNotEmpty() && tail.last().isHighSurrogate()) tail = tail.dropLast(1)
        return tail.trimEnd() + "\u2026"
    }

    /** A read event. For all-day events, begin and end denote UTC days. */
    data class Event(val title: String, val beginMs: Long, val endMs: Long, val allDay: Boolean, val location: String)
    /** Result of a scan: the kept events, and whether the scan stopped early. */
    data class Fetch(val events: List<Event>, val incomplete: Boolean)

    /**
     * All-day events are stored as UTC midnights: start inclusive, end exclusive. An end
     * that is not after the start counts as a one-day event.
     */
    private fun utcDay(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
    private fun allDayDates(e: Event): Pair<LocalDate, LocalDate> {
        val start = utcDay(e.beginMs)
        val end = utcDay(e.endMs).let { if (it.isAfter(start)) it else start.plusDays(1) }
        return start to end
    }

    /**
     * Sort key of an event within the window, or null if it does not overlap it. Timed
     * events are keyed by their begin; all-day events by the start of their first day
     * inside the window.
     */
    fun keyOf(e: Event, w: Window): Long? {
        // Events without a valid begin, or ending before they begin, never match.
        if (e.beginMs <= 0L || e.endMs < e.beginMs) return null
        if (e.allDay) {
            val (start, end) = allDayDates(e)
            // The end is exclusive, so an event ending on firstDay finished the day before and
            // does not overlap.
            if (end <= w.firstDay || start >= w.endDay) return null
            // An all-day event that began before the window sorts as if it started at the zone
            // midnight of the window's first day, alongside that day's earliest events.
            return if (start > w.firstDay) w.startOf(start) else w.startOf(w.firstDay)
        }
        if (e.beginMs >= w.toMs || (e.endMs <= w.fromMs && e.beginMs < w.fromMs)) return null
        return e.beginMs
    }

    fun matches(e: Event, w: Window): Boolean = keyOf(e, w) != null

    /** A matched event with its key and read position; the position breaks ties. */
    private class Kept(val key: Long, val seq: Int, val event: Event)

    /**
     * Reads at most maxScan rows and keeps the keepCap matches with the smallest keys.
     * The heap has the largest kept key on top, so it can be replaced by an earlier one.
     */
    fun scan(rows: Iterator<Event>, w: Window, maxScan: Int = MAX_SCAN, keepCap: Int = KEEP_CAP): Fetch {
        /**
         * Each match is held on the heap until a smaller key replaces it, so at most cap events
         * are kept.
         */
        val cap = keepCap.coerceAtLeast(1)
        val heap = PriorityQueue<Kept>(
            compareByDescending<Kept> { it.key }.thenByDescending { it.seq },
        )
        var read = 0
        while (rows.hasNext()) {
            // The limit is checked only when another row exists, so reading exactly maxScan rows
            // still reports a complete scan.
            if (read >= maxScan) return scanResult(heap, true)
            val event = rows.next()
            val seq = read++
            val key = keyOf(event, w) ?: continue
            if (heap.size < cap) { heap.add(Kept(key, seq, event)); continue }
            // The top holds the largest key, and among equal keys the later read, so only a
            // strictly smaller key replaces it and an earlier-read event wins a tie.
            if (key < heap.peek().key) { heap.poll(); heap.add(Kept(key, seq, event)) }
        }
        return scanResult(heap, false)
    }

    private fun scanResult(heap: PriorityQueue<Kept>, incomplete: Boolean): Fetch {
        // Kept events in key order, ties in read order.
        val sorted = heap.sortedWith(compareBy<Kept> { it.key }.thenBy { it.seq })
        return Fetch(sorted.map { it.event }, incomplete)
    }

    /**
     * Sorts the matching events by key, cleans their spoken fields and keeps at most
     * MAX_EVENTS. The result is truncated if more were found or the scan was incomplete.
     */
    fun bound(raw: List<Event>, w: Window, incomplete: Boolean = false): Bounded {
        // Events are checked against the window again, so any that fall outside it are dropped
        // before counting.
        val events = raw
            .mapNotNull { e -> keyOf(e, w)?.let { it to e } }
            .sortedBy { it.first }
            .map { (_, e) -> e.copy(title = clean(e.title, MAX_SPOKEN_TITLE), location = clean(e.location, MAX_LOCATION)) }
        // A scan that stopped early marks the result truncated even when ten or fewer events were
        // kept.
        return Bounded(events.take(MAX_EVENTS), events.size > MAX_EVENTS || incomplete)
    }
    data class Bounded(val events: List<Event>, val truncated: Boolean)

    /** A read window: [fromMs, toMs) in time, and [firstDay, endDay) as days in zone. */
    data class Window(val fromMs: Long, val toMs: Long, val firstDay: LocalDate, val endDay: LocalDate, val zone: ZoneId) {
        fun startOf(day: LocalDate) = day.atStartOfDay(zone).toInstant().toEpochMilli()

        /**
         * All-day events are stored at UTC midnights, so the query is widened to cover
         * the window's days in UTC as well.
         */
        val queryFromMs: Long get() = minOf(fromMs, utcStartOf(firstDay))

        /** See queryFromMs. */
        val queryToMs: Long get() = maxOf(toMs, utcStartOf(endDay))

        /**
         * For a zone behind UTC, such as UTC-5, the local midnight of a day is 05:00 UTC, so the
         * UTC midnight of that day is earlier and widens queryFromMs.
         */
        private fun utcStartOf(day: LocalDate) = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    }

    /** Spoken description of when an event happens. */
    fun whenWords(e: Event, now: ZonedDateTime): String {
        val today = now.toLocalDate()
        if (e.allDay) {
            val (start, end) = allDayDates(e)
            // The end is exclusive, so the last day is the one before it.
            val last = end.minusDays(1)
            return if (last.isAfter(start))
                "${dayWord(start, today)} to ${dayWord(last, today)}, all day"
            else
                "${dayWord(start, today)}, all day"
        }
        val begin = Instant.ofEpochMilli(e.beginMs).atZone(now.zone)
        return "${dayWord(begin.toLocalDate(), today)} at ${begin.format(TIME_FORMAT)}"
    }

    /** Adds the date after "today" and "tomorrow", so the day can be confirmed. */
    fun dayWithDate(day: LocalDate, today: LocalDate): String =
        if (day == today || day == today.plusDays(1)) "${dayWord(day, today)}, ${day.format(DAY_FORMAT)}"
        else dayWord(day, today)

    fun dayWord(day: LocalDate, today: LocalDate): String = when {
        day == today -> "today"
        day == today.plusDays(1) -> "tomorrow"
        else -> day.format(DAY_FORMAT)
    }

    /** A calendar as read from the provider. */
    data class CalendarRow(val id: Long, val primary: Boolean, val visible: Boolean, val accessLevel: Int)

    /** Picks a visible, writable calendar, preferring the primary one. */
    fun pickCalendar(rows: List<CalendarRow>): Long? {
        /**
         * Calendars with a non-positive id are never picked.
         */
        val writable = rows.filter { it.visible && it.accessLevel >= ACCESS_CONTRIBUTOR && it.id > 0 }
        /**
         * Falls back to the first writable calendar in the given order, or null if there is none.
         */
        return (writable.firstOrNull { it.primary } ?: writable.firstOrNull())?.id
    }

    /** Outcome of validating a proposed event. */
    sealed class Check {
        data class Ok(val title: String, val startMs: Long, val endMs: Long) : Check()
        data class Bad(val why: String) : Check()
    }

    /** Checks a proposed event's title, start and length before it reaches the calendar. */
    fun validate(title: String, startMs: Long, endMs: Long, now: ZonedDateTime): Check {
        // Cleaning without a practical limit leaves an over-long title longer than MAX_TITLE, so
        // it is rejected instead of being silently cut. For example, 150 characters stay 150,
        // which is over the limit.
        val clean = this.clean(title, Int.MAX_VALUE)
        // This also rejects an empty title and one made only of punctuation or spaces.
        if (clean.none { it.isLetterOrDigit() }) return Check.Bad("I need a name for the event.")
        if (clean.length > MAX_TITLE) return Check.Bad("That name is too long. Please keep it under 100 characters.")
        // A start up to five minutes in the past is still accepted.
        val floor = now.toInstant().toEpochMilli() - PAST_GRACE_MS
        if (startMs < floor) return Check.Bad("That time has already passed.")
        if (startMs > now.plusDays(MAX_AHEAD_DAYS).toInstant().toEpochMilli())
            return Check.Bad("That is more than two years away, so I think I misheard the date.")
        if (endMs <= startMs) return Check.Bad("The end must be after the start.")
        // An event exactly 24 hours long is allowed.
        if (endMs - startMs > MAX_MINUTES * 60_000L) return Check.Bad("An event can be at most 24 hours long.")
        return Check.Ok(clean, startMs, endMs)
    }

    /** Zone id as given to the calendar provider; fixed offsets are written as GMT offsets. */
    fun providerZoneId(zone: ZoneId): String = when {
        // The UTC offset's id is "Z", so it is named explicitly. Other offsets have ids like
        // "+02:00" and become "GMT+02:00".
        zone == ZoneOffset.UTC -> "UTC"
        zone is ZoneOffset -> "GMT" + zone.id
        else -> zone.id
    }

    /**
     * Locale.ENGLISH keeps day and month names in English whatever the device locale.
     */
    private val DAY_FORMAT = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ENGLISH)
    private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)
}
