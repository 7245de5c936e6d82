package online.telderia.floravivo

import org.json.JSONObject

/**
 * Pure parsing and gating for the offline wake word: Vosk runs over a grammar of the wake
 * phrases, sound-alike decoys and [unk], and a hit counts only when it is a wake phrase of
 * two or more words with every word at or above the confidence threshold.
 */
object VoskWake {

    /**
     * minConf is the lowest per-word confidence, and words counts the word objects in the result
     * array.
     */
    data class Heard(val text: String, val minConf: Double, val words: Int)

    const val MIN_CONF = 0.85

    val PHRASES = listOf("hey flora", "hi flora", "hello flora", "okay flora")

    /** Sound-alike phrases added to the grammar next to the wake phrases. */
    val DECOYS = listOf(
        "hey laura", "hi laura", "hello laura", "okay laura", "laura",
        "hey nora", "nora", "hey lora", "lora",
        "flower", "flowers", "floor", "hello floor", "florence", "hey there", "hello",
    )

    /** The recognizer grammar that gates wake decoding — wake phrases, distractors, and [unk]. */
    val GRAMMAR: String =
        (PHRASES + DECOYS + "[unk]").joinToString(",", "[", "]") { "\"$it\"" }

    /**
     * Parse a Vosk JSON result ("text"/"result" for a final, "partial"/"partial_result" for an
     * in-progress hypothesis). Returns null for a blank or unparseable result.
     */
    fun parse(json: String?, partial: Boolean = false): Heard? {
        val o = try { JSONObject(json ?: return null) } catch (e: Throwable) { return null }
        val text = o.optString(if (partial) "partial" else "text").trim().lowercase()
        if (text.isEmpty()) return null
        val res = o.optJSONArray(if (partial) "partial_result" else "result")
        // The value starts at 1.0 so minOf finds the lowest score. With no word array it stays 0.0
        // and fails every threshold.
        var minConf = if (res != null && res.length() != 0) 1.0 else 0.0
        var words = 0
        if (res != null) {
            for (i in 0 until res.length()) {
                // Entries that are not objects are skipped and not counted as words.
                val w = res.optJSONObject(i) ?: continue
                // A word with no "conf" counts as 0.0, which fails the gate.
                minConf = minOf(minConf, w.optDouble("conf", 0.0))
                words++
            }
        }
        return Heard(text, minConf, words)
    }

    /**
     * The wake rule: the heard text must be a wake phrase of at least two words, each heard
     * at or above [minConf].
     */
    fun accept(h: Heard?, minConf: Double = MIN_CONF): Boolean {
        if (h == null) return false
        // Only an exact wake phrase passes, so decoys and "[unk]" never wake.
        if (h.text !in PHRASES) return false
        // For "hey flora" with confidences 0.97 and 0.88, minConf is 0.88 and words is 2, so it is
        // accepted at 0.85.
        return h.words >= 2 && h.minConf >= minConf
    }

    /**
     * Accepts what [accept] accepts, or a wake phrase repeated two to four times, optionally
     * led by "[unk]" or "[unk] there", with 4 to 10 words all at or above [minConf].
     */
    fun acceptAddressed(h: Heard?, minConf: Double = MIN_CONF): Boolean {
        if (accept(h, minConf)) return true
        if (h == null || h.minConf < minConf) return false
        // "[unk] there hey flora hey flora" has 6 words if "[unk]" is returned as a word.
        if (h.words < 4 || h.words > 10) return false
        val rotated = Regex(
            "^(?:\\[unk\\](?: there)? )?(?:(?:hey|hi|hello|okay) flora)(?: (?:hey|hi|hello|okay) flora){1,3}$",
        )
        return rotated.matches(h.text)
    }

    /** Sound-alikes of the wake word. */
    private val SOUNDS_LIKE = Regex("flora|laura|lora|nora|flower|floor|florence")

    /**
     * This check uses no confidence gate and matches substrings, so "flowers" or "hello floor"
     * count.
     */
    fun isCandidate(h: Heard?): Boolean = h != null && SOUNDS_LIKE.containsMatchIn(h.text)
}
