package online.telderia.floravivo

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Instances
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Data
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowContentResolver

/**
 * The phone's calendar and contacts for the launcher. Robolectric has no calendar or contacts provider, so this small one
 * is registered under Android's authorities (CalendarContract.AUTHORITY, ContactsContract.AUTHORITY). It keeps one
 * writable calendar, the events Flora inserts and the contacts `:contact NAME=NUMBER` adds in an in-memory SQLite
 * database, and answers queries over them with their projection, selection and sort order: the instances that overlap
 * the Instances uri's time range, the calendars, and the contacts' phone numbers and e-mail addresses with their names.
 * Below it, `:contact`.
 */
class PhoneDataProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calendars (${Calendars._ID} INTEGER PRIMARY KEY, ${Calendars.CALENDAR_DISPLAY_NAME} TEXT, ${Calendars.IS_PRIMARY} INTEGER, ${Calendars.VISIBLE} INTEGER, ${Calendars.CALENDAR_ACCESS_LEVEL} INTEGER)")
        db.execSQL("INSERT INTO calendars VALUES (1, 'Phone', 1, 1, ?)", arrayOf(Calendars.CAL_ACCESS_OWNER))
        db.execSQL("CREATE TABLE events (${Events._ID} INTEGER PRIMARY KEY, ${Events.CALENDAR_ID} INTEGER, ${Events.TITLE} TEXT, ${Events.DTSTART} INTEGER, ${Events.DTEND} INTEGER, ${Events.EVENT_TIMEZONE} TEXT, ${Events.ALL_DAY} INTEGER DEFAULT 0, ${Events.EVENT_LOCATION} TEXT)")
        // A kept event is one instance (Flora writes no repeating events).
        db.execSQL("CREATE VIEW instances AS SELECT e.${Events._ID} AS ${Instances.EVENT_ID}, e.${Events.TITLE} AS ${Instances.TITLE}, e.${Events.DTSTART} AS ${Instances.BEGIN}, e.${Events.DTEND} AS ${Instances.END}, e.${Events.ALL_DAY} AS ${Instances.ALL_DAY}, e.${Events.EVENT_LOCATION} AS ${Instances.EVENT_LOCATION}, c.${Calendars.VISIBLE} AS ${Instances.VISIBLE} FROM events e JOIN calendars c ON c.${Calendars._ID} = e.${Events.CALENDAR_ID}")
        db.execSQL("CREATE TABLE data (${Data._ID} INTEGER PRIMARY KEY, ${Data.CONTACT_ID} INTEGER, ${Data.DISPLAY_NAME_PRIMARY} TEXT, ${Data.MIMETYPE} TEXT, ${Data.DATA1} TEXT)")
        return true
    }

    /** The table a uri names, with the rows it keeps of it: instances/when/BEGIN/END, calendars, events, data/phones, data/emails. */
    private fun rows(uri: Uri): Triple<String, String?, Array<String>> {
        val path = uri.pathSegments
        return when (path.first()) {
            "instances" -> Triple("instances", "${Instances.BEGIN} <= ? AND ${Instances.END} >= ?", arrayOf(path[3], path[2]))
            "data" -> when (path.getOrNull(1)) {
                "phones" -> Triple("data", "${Data.MIMETYPE} = ?", arrayOf(Phone.CONTENT_ITEM_TYPE))
                "emails" -> Triple("data", "${Data.MIMETYPE} = ?", arrayOf(Email.CONTENT_ITEM_TYPE))
                else -> Triple("data", null, emptyArray())
            }
            else -> Triple(path.first(), null, emptyArray())
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (table, kept, args) = rows(uri)
        val where = listOfNotNull(kept, selection?.let { "($it)" }).joinToString(" AND ").ifEmpty { null }
        return db.query(table, projection, where, args + selectionArgs.orEmpty(), null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insertOrThrow(rows(uri).first, null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null

    /** `:contact NAME=NUMBER`: the contact NAME (a new one, or the one already of that name) gets NUMBER, or an e-mail address when it holds an @. */
    fun contact(name: String, value: String) = db.execSQL(
        "INSERT INTO data (${Data.CONTACT_ID}, ${Data.DISPLAY_NAME_PRIMARY}, ${Data.MIMETYPE}, ${Data.DATA1}) VALUES " +
            "(COALESCE((SELECT ${Data.CONTACT_ID} FROM data WHERE ${Data.DISPLAY_NAME_PRIMARY} = ?), (SELECT IFNULL(MAX(${Data.CONTACT_ID}), 0) + 1 FROM data)), ?, ?, ?)",
        arrayOf(name, name, if ('@' in value) Email.CONTENT_ITEM_TYPE else Phone.CONTENT_ITEM_TYPE, value),
    )

    companion object {
        /** The one provider, under both authorities; held for the run, as the phone holds its provider (its database stays open). */
        lateinit var phone: PhoneDataProvider

        fun install() {
            phone = Robolectric.setupContentProvider(PhoneDataProvider::class.java, CalendarContract.AUTHORITY)
            ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, phone)
        }
    }
}

/** `:contact NAME=NUMBER` adds a contact to the phone. */
fun FloraDriver.contact(arg: String) {
    val (name, value) = arg.split("=", limit = 2).map { it.trim() }
    PhoneDataProvider.phone.contact(name, value)
    println("contact: $name, $value")
}
