package online.telderia.floravivo.phonedata

/** Phone-data tools, each with its id and the access it needs. */
enum class PhoneDataTool(val id: String, val access: AccessKind) {
    /**
     * Both calendar tools need the same CALENDAR access, so one grant covers both.
     */
    CALENDAR_READ("calendar_read", AccessKind.CALENDAR),
    CALENDAR_ADD("calendar_add", AccessKind.CALENDAR),
    CONTACTS_LOOKUP("contacts_lookup", AccessKind.CONTACTS),
}
