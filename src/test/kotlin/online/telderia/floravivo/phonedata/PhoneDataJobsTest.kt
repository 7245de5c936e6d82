package online.telderia.floravivo.phonedata

import android.app.KeyguardManager
import android.provider.CalendarContract
import android.provider.ContactsContract
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor

@RunWith(RobolectricTestRunner::class)
class PhoneDataJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val resolver = shadowOf(app.contentResolver)
    // Wednesday 16 December 2026, 10:00 in London.
    private val now = ZonedDateTime.of(2026, 12, 16, 10, 0, 0, 0, ZoneId.of("Europe/London"))
    private val controller = PhoneDataAccess.controller(
        PhoneDataTool.entries.toSet(), AndroidCalendarSource(app), AndroidContactsSource(app),
        { true }, AndroidDeviceUnlockGate(app), { now }, { 1_000L }, Dispatchers.Unconfined,
    )

    private fun cursor(columns: List<String>, vararg rows: Array<Any?>) =
        RoboCursor().apply { setColumnNames(columns); setResults(arrayOf(*rows)) }

    private fun say(text: String) = (runBlocking { controller.handle(text) } as PhoneDataController.Reply.Say).text

    @Test fun readsTomorrowsCalendar() {
        val noon = now.plusDays(1).withHour(12).toInstant().toEpochMilli()
        resolver.setCursor(cursor(listOf("title", "begin", "end", "allDay", "eventLocation"), arrayOf("Dentist", noon, noon + 1_800_000L, 0, "High Street")))
        assertEquals("For tomorrow: Dentist, tomorrow at 12:00, at High Street.", say("what's on my calendar tomorrow"))
    }

    @Test fun addsLunchOnlyAfterYes() {
        val asked = say("add lunch with Sam on Friday at one")
        assertEquals("Shall I add \"lunch with Sam\" to your calendar, Friday 18 December from 13:00 to 14:00? I took one as 13:00. Say yes or no.", asked)
        assertTrue(resolver.insertStatements.isEmpty())
        resolver.setCursor(CalendarContract.Calendars.CONTENT_URI, cursor(listOf("_id", "isPrimary", "visible", "calendar_access_level"), arrayOf(4L, 1, 1, 700)))
        resolver.setNextDatabaseIdForInserts(9)
        assertEquals("Done. I added \"lunch with Sam\" to your calendar.", say("yes"))
        val values = resolver.insertStatements.single().contentValues
        assertEquals("lunch with Sam", values.getAsString(CalendarContract.Events.TITLE))
        assertEquals(now.plusDays(2).withHour(13).toInstant().toEpochMilli(), values.getAsLong(CalendarContract.Events.DTSTART))
        assertEquals(4L, values.getAsLong(CalendarContract.Events.CALENDAR_ID))
    }

    @Test fun declinedAddWritesNothing() {
        say("add lunch with Sam on Friday at one")
        assertEquals("Okay, I have not added it.", say("no"))
        assertTrue(resolver.insertStatements.isEmpty())
    }

    @Test fun findsSamsNumber() {
        resolver.setCursor(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            cursor(listOf("contact_id", "display_name", "data1"), arrayOf(1L, "Anna Berg", "+44 20 7946 0000"), arrayOf(2L, "Sam Jones", "+44 7700 900123")),
        )
        assertEquals("Sam Jones: +44 7700 900123.", say("what's Sam's number"))
    }

    @Test fun refusedWhileLocked() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceLocked(true)
        assertEquals(PhoneDataController.UNLOCK_LINE, say("what's on my calendar tomorrow"))
        assertEquals(PhoneDataController.UNLOCK_LINE, say("what's Sam's number"))
    }

    @Test fun requestWordsAndOthers() {
        val tools = PhoneDataTool.entries.toSet()
        // Pantry and other "add" sentences must not be taken for a calendar add.
        assertNull(PhoneDataIntent.parse("add rice to my pantry", now, tools))
        assertNull(PhoneDataIntent.parse("what's your number", now, tools))
        assertNull(PhoneDataIntent.parse("what's on my calendar", now, emptySet()))
        assertEquals(PhoneDataIntent.Request.CalendarRead(CalendarRules.Range.NEXT), PhoneDataIntent.parse("What's next on my calendar?", now, tools))
        assertEquals(PhoneDataIntent.Request.ContactFind("Anna", ContactLookup.Field.EMAIL), PhoneDataIntent.parse("give me the email address for Anna", now, tools))
        val noTime = PhoneDataIntent.parse("add dentist to my calendar tomorrow", now, tools) as PhoneDataIntent.Request.CalendarAdd
        assertNull(noTime.draft)
        val evening = (PhoneDataIntent.parse("put dinner on my calendar tomorrow at 7:30 pm for 2 hours", now, tools) as PhoneDataIntent.Request.CalendarAdd).draft!!
        assertEquals(listOf("dinner", "2026-12-17T19:30", "2026-12-17T21:30"), listOf(evening.title, evening.start.toLocalDateTime().toString(), evening.end.toLocalDateTime().toString()))
        assertNull(evening.note)
    }
}
