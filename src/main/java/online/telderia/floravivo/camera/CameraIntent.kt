package online.telderia.floravivo.camera

/**
 * Pure phrase recognizer for camera-viewing requests: either "list all cameras" or "show the
 * camera named X". Punctuation-tolerant.
 */
object CameraIntent {

    data class Request(val name: String, val listAll: Boolean)

    private const val SHOW = "(?:show|pull\\s*up|bring\\s*up|open|display|see|view)"
    private const val KW = "(?:cameras?|cams?|feeds?)"

    // "show cameras", "show me my feeds", "what cameras do I have"
    private val LIST = Regex(
        "^\\s*(?:" +
            "$SHOW\\s+(?:me\\s+)?(?:all\\s+|my\\s+)?$KW" +
            "|what\\s+$KW\\s+(?:do\\s+i\\s+have|are\\s+there)" +
            ")\\s*[?.!]?\\s*$",
        RegexOption.IGNORE_CASE
    )

    // "show me the front door camera", "bring up backyard cam", "open my living room feed"
    private val NAMED = Regex(
        "\\b$SHOW\\b\\s+(?:me\\s+)?(?:my\\s+|the\\s+|a\\s+)?(.+?)\\s+$KW\\b",
        RegexOption.IGNORE_CASE
    )

    /** Returns null when the utterance is not a camera-viewing request. Punctuation-tolerant. */
    fun parse(said: String): Request? {
        val t = said.trim()
        if (t.isEmpty()) return null
        // Checked before NAMED, because "show me my cameras" would otherwise match NAMED with the
        // lazy group capturing "me my" as a name.
        if (LIST.containsMatchIn(t)) return Request("", listAll = true)
        // NAMED is unanchored and its group is lazy, so "please open the front door camera now"
        // yields "front door".
        val name = NAMED.find(t)?.groupValues?.getOrNull(1)?.trim()
        return if (name.isNullOrEmpty()) null else Request(name, listAll = false)
    }
}
