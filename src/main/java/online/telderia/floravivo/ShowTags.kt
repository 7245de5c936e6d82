package online.telderia.floravivo

import java.net.URI
import java.util.Locale

/**
 * Parses and sanitizes Flora's show tags.
 *
 * A tag has the form `[show:URL]`. Only an absolute http(s) URL with a host,
 * without whitespace or control characters and at most 2048 characters long,
 * is accepted; the resource is classified as an image, a PDF or unknown by
 * the extension of its path.
 *
 * Pure and Android-free.
 */
object ShowTags {

    enum class Kind { IMAGE, PDF, UNKNOWN }

    data class Resource(val url: String, val kind: Kind)

    data class Parsed(val text: String, val resource: Resource?)

    private val TAG = Regex("""\[\s*show\s*:\s*(.+?)\s*\]""", RegexOption.IGNORE_CASE)

    private val IMAGE_EXTS = setOf("png", "jpg", "jpeg", "webp", "gif", "bmp", "svg")

    private const val MAX_URL_LEN = 2048

    fun safeUrl(raw: String?): String? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty() || s.length > MAX_URL_LEN) return null
        // Only absolute http(s). Scheme matched case-insensitively here, but the
        // URL is kept exactly as given.
        val lower = s.lowercase(Locale.ROOT)
        // This prefix test is only a quick filter. The parsed scheme and host are checked again
        // below, because a prefix alone does not prove there is a host.
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return null
        // No control characters or whitespace.
        if (s.any { it.isWhitespace() || it < ' ' }) return null
        // A malformed URI throws, and the catch turns that into a rejection rather than an error.
        return try {
            val u = URI(s)
            val scheme = u.scheme?.lowercase(Locale.ROOT)
            if (scheme != "http" && scheme != "https") return null
            if (u.host.isNullOrBlank()) return null
            s
        } catch (_: Exception) {
            null
        }
    }

    /**
     * May a tag from this [source] be fetched with no user gesture?
     * Only the dispatcher ("hub") and the developer menu ("debug") may.
     */
    fun fetchAllowedFrom(source: String) = source == "hub" || source == "debug"

    /** Classify by the URL's path extension, ignoring any fragment/query. */
    fun kindFor(url: String): Kind {
        val path = url.substringBefore('#').substringBefore('?')
        val ext = path.substringAfterLast('/', "").substringAfterLast('.', "").lowercase(Locale.ROOT)
        return when {
            ext == "pdf" -> Kind.PDF
            ext in IMAGE_EXTS -> Kind.IMAGE
            else -> Kind.UNKNOWN
        }
    }

    /** Remove every `[show:…]` tag and collapse the stray whitespace it leaves. */
    fun strip(s: String): String {
        // Each tag becomes a space so the words on either side stay apart. Runs of whitespace,
        // including newlines, then collapse to one space.
        return TAG.replace(s, " ").replace(Regex("""\s+"""), " ").trim()
    }

    /**
     * Parse the (single) show tag out of the text.
     *
     * [text] is the text with the tags removed; [resource] is the FIRST
     * sanitized tag, classified — or null. A second tag is ignored (its text
     * is stripped regardless).
     */
    fun parse(s: String): Parsed {
        var resource: Resource? = null
        for (match in TAG.findAll(s)) {
            if (resource != null) continue          // keep the first; still strip the rest below
            // An unsafe tag is skipped, so a later safe tag can still become the resource.
            val url = safeUrl(match.groupValues.getOrNull(1)) ?: continue
            resource = Resource(url, kindFor(url))
        }
        return Parsed(text = strip(s), resource = resource)
    }
}
