package online.telderia.floravivo.phonedata

import android.content.ContentResolver
import android.content.Context
import android.provider.ContactsContract
import online.telderia.floravivo.Edition

/**
 * The Android ContactsContract adapter. Reads ONE data kind (phones or emails)
 * sorted by display name, at most `limit` rows, with each name and value clipped
 * to MAX_FIELD_CHARS.
 */
class AndroidContactsSource(
    context: Context,
    private val edition: Edition = Edition.current,
) : ContactsSource {

    private val resolver: ContentResolver = context.applicationContext.contentResolver

    override fun candidates(field: ContactLookup.Field, limit: Int): ContactLookup.Candidates {
        // The capability gate lives here too, not only at the use site.
        if (!edition.contactsTools) throw ProviderReadFailed("contacts: not in this edition")

        val uri = if (field == ContactLookup.Field.PHONE)
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        else ContactsContract.CommonDataKinds.Email.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.DISPLAY_NAME_PRIMARY,
            ContactsContract.Data.DATA1,
        )
        val rows = mutableListOf<ContactLookup.Row>()
        var sawMore = false
        try {
            // projection[1] is the display name, so rows come back sorted by name.
            resolver.query(uri, projection, null, null, "${projection[1]} ASC")?.use { c ->
                while (c.moveToNext()) {
                    // A row past the limit means the result is truncated.
                    if (rows.size >= limit) { sawMore = true; break }
                    rows += ContactLookup.Row(
                        contactId = c.getLong(0),
                        name = (c.getString(1) ?: "").take(MAX_FIELD_CHARS),
                        value = (c.getString(2) ?: "").take(MAX_FIELD_CHARS),
                        kind = field,
                    )
                }
            } ?: throw ProviderReadFailed("contacts: no cursor")
        } catch (d: SecurityException) {
            throw PhoneDataDenied()
        }
        // sawMore tells the caller this list is incomplete.
        return ContactLookup.Candidates(rows, sawMore)
    }

    private companion object {
        /** Per-field cap on a name or value read from the provider. */
        const val MAX_FIELD_CHARS = 200
    }
}
