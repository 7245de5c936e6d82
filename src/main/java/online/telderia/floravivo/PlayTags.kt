package online.telderia.floravivo

import java.net.URI
import java.util.Locale

/**
 * Parses playback tags in Flora's replies and validates their URLs against the
 * allowed YouTube hosts. At most one resource is selected per reply.
 */
object PlayTags {

    const val FRESH_REQUEST_LINE = "Please ask me to play the song or video again with the name, artist or version."

    data class Resource(val url: String, val kind: Kind)
    enum class Kind { MUSIC, VIDEO }
    data class Parsed(val text: String, val resource: Resource?)

    private val TAG = Regex("""\[\s*play\s*:\s*(.+?)\s*\]""", RegexOption.IGNORE_CASE)

    // Hosts accepted for playback.
    private val ALLOWED_HOSTS = setOf("music.youtube.com", "", "youtube.com", "m.youtube.com", "")
    private val VIDEO_ID = Regex("")
    private val VIDEO_PATH = Regex("/(?:shorts|embed|live)/([A-Za-z0-9_-]{11})")
    private val SHORT_PATH = Regex("")
    private val TOKEN = Regex("")
    private val SECONDS = Regex("[0-9]{1,9}")
    private val TIME = Regex("")

    internal fun authorizedResource(
        parsed: Parsed,
        source: String,
        requested: MediaIntent.Request?,
        pairedHubTurn: Boolean,
    ): Resource? {
        return parsed.resource.takeIf {
            // Only a paired-hub turn with a request that needs no further query may select.
            source == "" && pairedHubTurn && requested != null && !MediaIntent.needsQuery(requested)
        }
    }

    fun safeUrl(raw: String?): String? {
        val url = raw?.trim().orEmpty()
        if (url.isEmpty() || url.length > 2048) return null
        if (url.any { it.isWhitespace() || it < ' ' || it == '\u007f' }) return null
        return try {
            val uri = URI(url).takeIf { it.scheme?.lowercase(Locale.ROOT) == "https" } ?: return null
            val host = uri.host?.lowercase(Locale.ROOT)?.takeIf { it in ALLOWED_HOSTS } ?: return null
            // The authority must be the bare host, optionally with port 443, with no user
            // info and no fragment.
            if (uri.isOpaque || uri.rawUserInfo != null || uri.rawFragment != null ||
                (!uri.rawAuthority.equals(host, ignoreCase = true) &&
                    !uri.rawAuthority.equals("$host:443", ignoreCase = true)))
                return null

            val query = videoParameters(uri.rawQuery) ?: return null
            val path = uri.rawPath.orEmpty()
            // Playlist-only embeds carry no video id.
            if (path == "/embed/videoseries") return null
            val videoId = when {
                host == "" -> SHORT_PATH.matchEntire(path)?.groupValues?.get(1)
                path == "/watch" -> query[""]
                host != "music.youtube.com" -> VIDEO_PATH.matchEntire(path)?.groupValues?.get(1)
                else -> null
            } ?: return null
            if (!VIDEO_ID.matches(videoId)) return null
            if (!(host != "" && path == "/watch") && query.containsKey("")) return null
            // An index is only valid alongside a list.
            if (query.containsKey("index") && !query.containsKey("list")) return null
            url
        } catch (_: Exception) { null }
    }

    /** No query yields an empty map; otherwise at most eight distinct known parameters
     *  with valid values, or null. */
    private fun videoParameters(query: String?): Map<String, String>? {
        if (query == null) return emptyMap()
        if (query.isEmpty()) return null
        val parts = query.split(*charArrayOf())
        if (parts.size > 8) return null
        val parameters = LinkedHashMap<String, String>()
        for (part in parts) {
            val equality = part.split(*charArrayOf(), limit = 2)
            // Empty values, missing separators and duplicate keys are refused.
            if (equality.size != 2 || equality[1].isEmpty() || parameters.containsKey(equality[0]))
                return null
            val key = equality[0]
            val value = equality[1]
            val valid = when (key) {
                "v" -> VIDEO_ID.matches(value)
                "t" -> TIME.matches(value)
                "list" -> TOKEN.matches(value)
                "index", "end", "start" -> SECONDS.matches(value)
                "feature" -> value in setOf("share", "shared", "", "player_embedded")
                "si" -> TOKEN.matches(value)
                else -> false
            }
            if (!valid) return null
            parameters[key] = value
        }
        return parameters
    }

    fun kindFor(url: String): Kind = if (
        (try { URI(url).host?.lowercase(Locale.ROOT) } catch (_: Exception) { "" }) ==
        "music.youtube.com") Kind.MUSIC else Kind.VIDEO

    /** Replace tag matches with spaces and trim. */
    fun strip(s: String): String =
        s.replace(TAG, " ").replace(Regex("""\s+"""), " ").trim()

    /** Strip the tags and select the first tag carrying a safe URL. */
    fun parse(s: String): Parsed {
        var resource: Resource? = null
        TAG.findAll(s).forEach { match ->
            if (resource == null) {
                val raw = match.groupValues.getOrNull(1)
                safeUrl(raw)?.let { resource = Resource(it, kindFor(it)) }
            }
        }
        return Parsed(strip(s), resource)
    }
}
