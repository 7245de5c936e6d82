/*
 * Derives the phone-data tool set from an edition's calendar and contacts flags and turns it into
 * user help text and prompt text. Both text builders recompute the set from the edition passed in,
 * while current reads the global edition.
 */
package online.telderia.floravivo.phonedata

import online.telderia.floravivo.Edition

object PhoneDataTools {
    /**
     * The calendar flag adds read and add together, so CALENDAR_ADD never appears without
     * CALENDAR_READ; with both flags off the set is empty.
     */
    fun available(edition: Edition): Set<PhoneDataTool> = buildSet {
        if (edition.calendarTools) {
            add(PhoneDataTool.CALENDAR_READ)
            add(PhoneDataTool.CALENDAR_ADD)
        }
        if (edition.contactsTools) add(PhoneDataTool.CONTACTS_LOOKUP)
    }

    /** Tools available in the current edition. */
    fun current(): Set<PhoneDataTool> = available(Edition.current)

    /** Short help text naming the available tools. */
    fun helpLine(edition: Edition): String {
        val tools = available(edition)
        // The combined case comes first, or an edition with both would match the calendar-only
        // branch and drop contacts; each non-empty text ends in a space, and no tools gives an
        // empty string.
        return when {
            tools.contains(PhoneDataTool.CALENDAR_READ) && tools.contains(PhoneDataTool.CONTACTS_LOOKUP) ->
                "Ask about your calendar or contacts. "
            tools.contains(PhoneDataTool.CALENDAR_READ) -> "Ask about your calendar. "
            tools.contains(PhoneDataTool.CONTACTS_LOOKUP) -> "Ask about your contacts. "
            else -> ""
        }
    }

    /** Prompt line describing exactly what the tool set allows. */
    fun promptLine(edition: Edition): String {
        val tools = available(edition)
        val calendar = tools.contains(PhoneDataTool.CALENDAR_READ)
        val contacts = tools.contains(PhoneDataTool.CONTACTS_LOOKUP)
        // Only CALENDAR_READ is tested, which available always pairs with CALENDAR_ADD, so the
        // add-event wording holds; for example, contacts alone takes the third branch.
        return when {
            calendar && contacts ->
                "The app itself answers calendar and contacts requests on the phone and " +
                    "asks before adding an event; you never see calendar or contact data, " +
                    "so never claim to have read or changed either."
            calendar ->
                "The app itself answers calendar requests on the phone and asks before " +
                    "adding an event; you never see calendar data, so never claim to have " +
                    "read or changed it. This version has no contacts access."
            contacts ->
                "The app itself answers contacts requests on the phone; you never see contact " +
                    "data, so never claim to have read or changed it. This version has no calendar access."
            else -> "This version has no calendar or contacts access; never claim to have read or changed either."
        }
    }
}
