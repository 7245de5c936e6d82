/*
 * Checks that PhoneDataIntent.parse turns a spoken sentence into a calendar or contact request, or
 * into null. The result depends on a fixed London clock and on the set of enabled tools. It also
 * checks that CalendarRules keeps an event that only touches a window's start out of that window
 * and refuses an overlong title.
 */
package online.telderia.floravivo.phonedata

import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneDataJobsTest {
    // Wednesday 16 December 2026, 10:00 in London.
    private val now = ZonedDateTime.of(2026, 12, 16, 10, 0, 0, 0, ZoneId.of("Europe/London"))

    @Test fun requestWordsAndOthers() {
        val tools = PhoneDataTool.entries.toSet()
        // Pantry and other "add" sentences must not be taken for a calendar add.
        assertNull(PhoneDataIntent.parse("add rice to my pantry", now, tools))
        assertNull(PhoneDataIntent.parse("what's your number", now, tools))
        // With an empty tool set, even a plain calendar question gives null.
        assertNull(PhoneDataIntent.parse("what's on my calendar", now, emptySet()))
        assertEquals(PhoneDataIntent.Request.CalendarRead(CalendarRules.Range.NEXT), PhoneDataIntent.parse("What's next on my calendar?", now, tools))
        assertEquals(PhoneDataIntent.Request.ContactFind("Anna", ContactLookup.Field.EMAIL), PhoneDataIntent.parse("give me the email address for Anna", now, tools))
        // An add with a day but no time still parses as CalendarAdd, only with a null draft.
        val noTime = PhoneDataIntent.parse("add dentist to my calendar tomorrow", now, tools) as PhoneDataIntent.Request.CalendarAdd
        assertNull(noTime.draft)
        val evening = (PhoneDataIntent.parse("put dinner on my calendar tomorrow at 7:30 pm for 2 hours", now, tools) as PhoneDataIntent.Request.CalendarAdd).draft!!
        // 7:30 pm on the next day plus 2 hours gives 19:30 to 21:30, and only dinner is left as
        // the title.
        assertEquals(listOf("dinner", "2026-12-17T19:30", "2026-12-17T21:30"), listOf(evening.title, evening.start.toLocalDateTime().toString(), evening.end.toLocalDateTime().toString()))
        assertNull(evening.note)
        fun start(said: String) = (PhoneDataIntent.parse(said, now, tools) as PhoneDataIntent.Request.CalendarAdd).draft!!.start.toLocalDateTime().toString()
        assertEquals("2026-12-17T22:00", start("add dinner tomorrow at ten p.m."))
        // Tonight keeps now's day, and a bare 8 becomes 20:00.
        assertEquals("2026-12-16T20:00", start("add dinner tonight at 8"))
    }

    @Test fun tomorrowSkipsWhatEndedAtMidnightAndLongTitlesAreRefused() {
        val w = CalendarRules.window(CalendarRules.Range.TOMORROW, now)
        // An event ending exactly at the window's start gets no key.
        assertNull(CalendarRules.keyOf(CalendarRules.Event("late", w.fromMs - 3_600_000L, w.fromMs, false, ""), w))
        val start = now.plusHours(1).toInstant().toEpochMilli()
        // Thirty repeats of a word and a space make a 150-character title, which is refused
        // although the one-hour slot is valid.
        assertTrue(CalendarRules.validate("word ".repeat(30), start, start + 3_600_000L, now) is CalendarRules.Check.Bad)
    }
}
