package online.telderia.floravivo.camera

import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Persisted saved-camera record — a name plus its URL. */
data class Camera(val name: String, val url: String)

/**
 * Logic for the saved-camera list: JSON (de)serialization and fuzzy spoken-name matching.
 * Persistence (encrypted prefs) lives in [CameraStore].
 */
object Cameras {
    /** Hard ceiling on saved cameras. */
    const val MAX_CAMERAS = 24

    fun toJson(list: List<Camera>): String {
        val arr = JSONArray()
        for (c in list) arr.put(JSONObject().put("name", c.name).put("url", c.url))
        return arr.toString()
    }

    /** Tolerant parse of the persisted list; malformed JSON or entries yield an empty/partial list. */
    fun fromJson(json: String?): List<Camera> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val name = o.optString("name").trim()
                val url = o.optString("url").trim()
                if (name.isEmpty() || url.isEmpty()) null else Camera(name, url)
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Canonicalize a name for matching/dedup: lowercase, replace standalone camera words
     * ("camera", "cams", "feed", …) and every run of characters that are not letters, digits or
     * combining marks with a single space, then trim. Letters of any script are kept, so
     * "iPhone 17" and "iPhone-17" share one key, and a name that is ONLY a camera word
     * collapses to "" (ignored, never matched).
     */
    fun normalize(s: String): String {
        // NFC first so composed and decomposed accents compare equal; Locale.ROOT lowercase avoids
        // locale-specific case rules such as the Turkish dotted/dotless i.
        val lower = Normalizer.normalize(s, Normalizer.Form.NFC).lowercase(Locale.ROOT)
        // Camera words are stripped before punctuation collapses: "Front-Door Cam!" → "front-door
        // !" → "front door".
        return lower
            .replace(CAMERA_WORD, " ")      // standalone camera words
            .replace(NOT_NAME, " ")         // any run of non-letters/digits/marks
            .trim()
    }

    /**
     * The lookarounds count underscore as a word character, so "cam_1" keeps its "cam" and becomes
     * "cam 1", while "Camera 1" becomes "1".
     */
    private val CAMERA_WORD = Regex("""(?<![\p{L}\p{N}\p{M}_])(?:cameras?|cams?|feeds?)(?![\p{L}\p{N}\p{M}_])""")
    // Keep only letters/digits/combining marks; everything else (any whitespace/punctuation/emoji/
    // format) collapses to a single space, so no Unicode whitespace can survive into a key.
    private val NOT_NAME = Regex("""[^\p{L}\p{N}\p{M}]+""")

    /**
     * Strict parse for WRITE paths: returns null (not empty) when the persisted JSON is malformed
     * or contains any invalid row, so adds/removes can fail closed instead of overwriting good
     * state derived from bad state. Blank/absent is a valid empty list.
     */
    fun fromJsonStrict(json: String?): List<Camera>? {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { i ->
                val o = arr.opt(i) as? JSONObject ?: return null
                // Unlike fromJson's optString, a non-string name or url, such as a number, rejects
                // the whole list here.
                val name = (o.opt("name") as? String)?.trim().orEmpty()
                val url = (o.opt("url") as? String)?.trim().orEmpty()
                if (name.isEmpty() || url.isEmpty()) return null
                Camera(name, url)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The camera(s) a write targets: exact display-name match first; otherwise EVERY saved camera
     * sharing the forgiving-normalized name (e.g. "iPhone 17" targets all stacked twins).
     * Empty normalized names never fan out.
     */
    fun targets(name: String, cameras: List<Camera>): List<Camera> {
        val raw = name.trim()
        // The exact match is case-sensitive after trimming, so "porch" falls through to the
        // normalized key for "Porch".
        val exact = cameras.filter { it.name.trim() == raw }
        if (exact.isNotEmpty()) return exact
        val key = normalize(raw)
        if (key.isEmpty()) return emptyList()
        return cameras.filter { normalize(it.name) == key }
    }

    /**
     * Find the saved camera a spoken/typed name refers to. Matches on a forgiving [normalize], so
     * "the front door" / "Front Door cam" resolve to "Front Door Camera" and "iPhone 17" to
     * "iPhone-17". Needs at least one specific token — a name that normalizes to nothing never
     * matches, so a bare "cameras" ambiguity still resolves to null.
     */
    fun match(name: String, cameras: List<Camera>): Camera? {
        val needle = normalize(name)
        if (needle.isEmpty() || cameras.isEmpty()) return null
        val normed = cameras.filter { normalize(it.name) == needle }
        // Among normalized-equal names, a case-insensitive exact spelling wins, then list order.
        return normed.firstOrNull { it.name.trim().equals(name.trim(), ignoreCase = true) }
            ?: normed.firstOrNull()
            // Substring only for names still meaningful AFTER normalization — keeps
            // "the front door"→"Front Door Camera" without ever bridging a bare camera word into a
            // multi-word camera name like "Camera 1" (bare "camera"/"cameras" normalize to "" and
            // match nothing). The shortest normalized candidate wins.
            ?: cameras.filter { camera ->
                val normalizedName = normalize(camera.name)
                // Containment is plain substring matching on normalized text in both directions:
                // "door" finds "front door", and "front door left" finds "front door". The
                // shortest normalized name wins, and ties go to the earlier camera.
                normalizedName.isNotEmpty() &&
                    (normalizedName.contains(needle) || needle.contains(normalizedName))
            }.minByOrNull { normalize(it.name).length }
    }
}
