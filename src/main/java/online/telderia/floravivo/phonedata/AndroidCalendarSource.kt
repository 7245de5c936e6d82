package online.telderia.floravivo.phonedata

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract

/**
 * The Android CalendarContract adapter. Performs PROVIDER I/O only — the window
 * rule and scan live in [CalendarRules].
 */
class AndroidCalendarSource(context: Context) : CalendarSource {

    /**
     * The application context is used so this adapter never holds on to an Activity.
     */
    private val resolver: ContentResolver = context.applicationContext.contentResolver

    override fun upcoming(w: CalendarRules.Window): CalendarRules.Fetch {
        // The Instances URI is bounded by the query range; the scan bounds again.
        val uri = CalendarContract.Instances.CONTENT_URI
            .buildUpon()
            .also {
                // The Instances URI takes the begin bound, then the end bound; swapping these
                // changes the range.
                ContentUris.appendId(it, w.queryFromMs)
                ContentUris.appendId(it, w.queryToMs)
            }
            .build()
        val projection = arrayOf(
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.EVENT_LOCATION,
        )
        return try {
            // Hidden calendars are skipped; BEGIN ASC hands events to the scan in start order.
            resolver.query(uri, projection, "${CalendarContract.Instances.VISIBLE} = 1",
                null, "${CalendarContract.Instances.BEGIN} ASC")
                ?.use { c ->
                    val seq = generateSequence {
                        // Column indexes follow the projection order; a null title or location
                        // becomes "".
                        if (c.moveToNext()) CalendarRules.Event(
                            title = c.getString(0) ?: "",
                            beginMs = c.getLong(1),
                            endMs = c.getLong(2),
                            allDay = c.getInt(3) == 1,
                            location = c.getString(4) ?: "",
                        ) else null
                    }
                    // The sequence pulls rows straight from the cursor, so the scan must finish
                    // here, before use closes it.
                    CalendarRules.scan(seq.iterator(), w)
                }
                ?: throw ProviderReadFailed("calendar events: no cursor")
        } catch (d: SecurityException) {
            // Only a SecurityException becomes PhoneDataDenied; other failures propagate.
            throw PhoneDataDenied()
        }
    }

    override fun insert(
        title: String,
        startMs: Long,
        endMs: Long,
        timeZoneId: String,
        fence: CommitFence,
    ): InsertResult {
        // Pick a writable calendar. No calendar → NO_CALENDAR, not fabricated.
        val calendarId = try {
            val rows = mutableListOf<CalendarRules.CalendarRow>()
            var overflow = false
            resolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                arrayOf(
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.IS_PRIMARY,
                    CalendarContract.Calendars.VISIBLE,
                    CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                ),
                null, null, null,
            )?.use { c ->
                // CAP the provider read at MAX_CALENDARS; a truncated list could
                // miss the best calendar, so overflow fails instead of guessing.
                while (c.moveToNext()) {
                    // Checked before adding, so 500 rows are accepted and a 501st marks overflow.
                    if (rows.size >= MAX_CALENDARS) { overflow = true; break }
                    rows += CalendarRules.CalendarRow(
                        id = c.getLong(0),
                        primary = c.getInt(1) == 1,
                        visible = c.getInt(2) == 1,
                        accessLevel = c.getInt(3),
                    )
                }
            } ?: throw ProviderReadFailed("calendar list: no cursor")
            if (overflow) return InsertResult.FAILED
            // Re-check BEFORE the provider WRITE: a denial or sign-out between
            // fetch and insert commits nothing.
            if (!fence.stillAuthorized()) return InsertResult.CANCELLED
            CalendarRules.pickCalendar(rows)
        } catch (d: SecurityException) {
            throw PhoneDataDenied()
        } ?: return InsertResult.NO_CALENDAR

        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DTSTART, startMs)
            put(CalendarContract.Events.DTEND, endMs)
            put(CalendarContract.Events.EVENT_TIMEZONE, timeZoneId)
        }
        // Last re-check, then claim the commit; the outcome is classified from
        // the inserted row's id.
        if (!fence.beginCommit()) return InsertResult.CANCELLED
        return try {
            val inserted = resolver.insert(CalendarContract.Events.CONTENT_URI, values)
            // ADDED only when the returned URI ends in a positive numeric id; a null or other URI
            // is UNCERTAIN because the row may still exist.
            if (inserted?.lastPathSegment?.toLongOrNull()?.let { it > 0 } == true) InsertResult.ADDED
            else InsertResult.UNCERTAIN
        } catch (e: Exception) {
            // Once the commit is claimed, any exception, including SecurityException, is
            // UNCERTAIN, since the write may have landed.
            InsertResult.UNCERTAIN
        }
    }

    private companion object {
        /**
         * Bound on provider rows read for the writable-calendar pick. Hitting it
         * fails the insert rather than guessing.
         */
        const val MAX_CALENDARS = 500
    }
}
