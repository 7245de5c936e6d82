package online.telderia.floravivo.phonedata

/**
 * The phone-data surfaces as a CLOSED set — never a dynamic "permission" string
 * taken from a request. A tool names one of these; this decides which manifest
 * permissions that surface needs.
 */
enum class AccessKind(val permissions: List<String>) {
    /**
     * Both calendar permissions are listed because this surface reads events and also inserts
     * them.
     */
    CALENDAR(listOf("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR")),
    CONTACTS(listOf("android.permission.READ_CONTACTS")),
}
