/*
 * Declares a single lookup returning contact candidates for a given field and limit.
 */
package online.telderia.floravivo.phonedata

/** Contacts provider access. */
interface ContactsSource {
    fun candidates(field: ContactLookup.Field, limit: Int): ContactLookup.Candidates
}
