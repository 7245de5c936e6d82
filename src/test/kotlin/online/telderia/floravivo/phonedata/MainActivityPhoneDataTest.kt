/*
 * Launches the app through FloraDriver with calendar and contacts permissions granted. Its answers
 * to typed requests come from cursors placed on Robolectric's shadow content resolver. says sends
 * a line and polls until the last history turn is Flora's, because these reads finish off the main
 * thread. The tests cover tomorrow's events, an insert made only after a yes, a declined add, a
 * contact lookup, and the unlock line given while the device is locked.
 */
package online.telderia.floravivo.phonedata

import android.app.KeyguardManager
import android.provider.CalendarContract
import android.provider.ContactsContract
import java.time.DayOfWeek
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import online.telderia.floravivo.FloraDriver
import online.telderia.floravivo.Turn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor

/** Calendar and contacts from the app's start, with Calendar and Contacts access already granted to Flora. */
@RunWith(RobolectricTestRunner::class)
class MainActivityPhoneDataTest {
    private val app = RuntimeEnvironment.getApplication()
    private val resolver = shadowOf(app.contentResolver)

    /**
     * A RoboCursor with the given column names and one row per array, in the order given.
     */
    private fun cursor(columns: List<String>, vararg rows: Array<Any?>) =
        RoboCursor().apply { setColumnNames(columns); setResults(arrayOf(*rows)) }

    /**
     * Starts Flora from MainActivity with both accesses granted. Robolectric gives each test a new Application, but
     * AndroidViewModelFactory keeps the first one it saw in a static; it is forgotten first, so the view model works on
     * this test's Application.
     */
    private fun launch(): FloraDriver {
        // Every permission of both access kinds is granted before launch, so access is already in
        // place when Flora starts.
        shadowOf(app).grantPermissions(*(AccessKind.CALENDAR.permissions + AccessKind.CONTACTS.permissions).toTypedArray())
        return FloraDriver.launch()
    }

    /** Types [line] and waits for Flora's answer: the calendar and contacts are read off the main thread, without the busy flag. */
    private fun FloraDriver.says(line: String): String {
        send(line)
        // Waits up to 10 seconds, calling settle each round. On timeout it returns whatever line
        // is showing, and the caller's assertion fails on it.
        val end = System.currentTimeMillis() + 10_000
        while (ui.value.history.last().role != Turn.Role.FLORA && System.currentTimeMillis() < end) settle()
        return ui.value.floraLine
    }

    @Test fun readsTomorrowsCalendar() {
        // Noon tomorrow in the local zone, with a half-hour event; the reply words it as "tomorrow
        // at 12:00".
        val noon = ZonedDateTime.now().plusDays(1).truncatedTo(ChronoUnit.DAYS).withHour(12).toInstant().toEpochMilli()
        resolver.setCursor(cursor(listOf("title", "begin", "end", "allDay", "eventLocation"), arrayOf("Dentist", noon, noon + 1_800_000L, 0, "High Street")))
        val flora = launch()
        assertEquals("For tomorrow: Dentist, tomorrow at 12:00, at High Street.", flora.says("what's on my calendar tomorrow"))
    }

    @Test fun addsLunchOnlyAfterYes() {
        val flora = launch()
        val asked = flora.says("add lunch with Sam on Friday at one")
        // "one" is read as 13:00 with a one-hour slot; Flora only asks, and nothing is inserted
        // yet.
        assertTrue(asked, asked.startsWith("Shall I add \"lunch with Sam\" to your calendar,") && asked.endsWith("from 13:00 to 14:00? I took one as 13:00. Say yes or no."))
        assertTrue(resolver.insertStatements.isEmpty())
        // The calendar offered for the insert is id 4, and the insert is later checked to use
        // calendar 4.
        resolver.setCursor(CalendarContract.Calendars.CONTENT_URI, cursor(listOf("_id", "isPrimary", "visible", "calendar_access_level"), arrayOf(4L, 1, 1, 700)))
        resolver.setNextDatabaseIdForInserts(9)
        assertEquals("Done. I added \"lunch with Sam\" to your calendar.", flora.says("yes"))
        val values = resolver.insertStatements.single().contentValues
        // Friday at 13:00, counting today when today is Friday, which must equal the DTSTART
        // written.
        val friday = ZonedDateTime.now().with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY)).truncatedTo(ChronoUnit.DAYS).withHour(13)
        assertEquals("lunch with Sam", values.getAsString(CalendarContract.Events.TITLE))
        assertEquals(friday.toInstant().toEpochMilli(), values.getAsLong(CalendarContract.Events.DTSTART))
        assertEquals(4L, values.getAsLong(CalendarContract.Events.CALENDAR_ID))
    }

    @Test fun declinedAddWritesNothing() {
        val flora = launch()
        flora.says("add lunch with Sam on Friday at one")
        assertEquals("Okay, I have not added it.", flora.says("no"))
        assertTrue(resolver.insertStatements.isEmpty())
    }

    @Test fun findsSamsNumber() {
        resolver.setCursor(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            cursor(listOf("contact_id", "display_name", "data1"), arrayOf(1L, "Anna Berg", "+44 20 7946 0000"), arrayOf(2L, "Sam Jones", "+44 7700 900123")),
        )
        val flora = launch()
        assertEquals("Sam Jones: +44 7700 900123.", flora.says("find Sam's number"))
    }

    @Test fun refusedWhileLocked() {
        val flora = launch()
        // The device is locked after launch, so both requests below are refused at the time they
        // are made.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceLocked(true)
        assertEquals(PhoneDataController.UNLOCK_LINE, flora.says("what's on my calendar tomorrow"))
        assertEquals(PhoneDataController.UNLOCK_LINE, flora.says("find Sam's number"))
    }
}
