package online.telderia.floravivo

/**
 * Parses and strips the [LOOK FRONT] / [LOOK REAR] marker a reply may open with.
 * Only leading whitespace may precede the marker.
 */
object LookMarker {
    enum class Want { FRONT, REAR }

    /**
     * Anchored, so a marker only counts when whitespace alone precedes it. For example, "  [look
     * rear] hi" gives REAR.
     */
    private val START =
        Regex("^\\s*\\[\\s*LOOK\\s+(FRONT|REAR)\\s*\\]", RegexOption.IGNORE_CASE)
    /**
     * Unanchored, so strip() removes markers anywhere. "[LOOK FRONT] see [LOOK REAR]" becomes
     * "see".
     */
    private val ANY = Regex("\\[\\s*LOOK\\s+(?:FRONT|REAR)\\s*\\]", RegexOption.IGNORE_CASE)

    /** The requested direction, or null when the reply carries no leading marker. */
    fun parse(reply: String?): Want? {
        val match = START.find(reply ?: return null) ?: return null
        return if (match.groupValues[1].equals("FRONT", ignoreCase = true)) Want.FRONT else Want.REAR
    }

    /** The reply with every marker token excised, for display and memory. */
    fun strip(reply: String): String = ANY.replace(reply, "").trim()
}
