/*
 * Collects Vosk word confidences over an utterance into a quality result. Any unusable input marks
 * the set incomplete, which nulls both mean and lowest. clear resets everything between
 * utterances.
 */
package online.telderia.floravivo

import org.json.JSONObject

internal class SpeechConfidenceAccumulator {
    private var total = 0.0
    private var count = 0
    /**
     * Starts at 1.0, the top of the accepted range, so any valid word can only lower or keep it.
     */
    private var minimum = 1.0
    private var incomplete = false
    private var interrupted = false

    fun clear() {
        total = 0.0
        count = 0
        minimum = 1.0
        incomplete = false
        interrupted = false
    }

    fun markInterrupted() {
        interrupted = true
    }

    fun addVosk(rawJson: String?) {
        try {
            val decoded = JSONObject(rawJson.orEmpty())
            val text = decoded.optString("text", "").trim()
            if (text.isEmpty()) return

            // If Vosk's word results do not line up token-for-token with the
            // text, keep transcript-only quality instead of scoring the wrong
            // word through index skew.
            val alignment = decoded.optJSONArray("result")
            // Example: the text "turn on light" splits into 3 tokens, so the result array must
            // hold exactly 3 entries.
            if (alignment == null || alignment.length() != text.split(Regex("\\s+")).size) {
                incomplete = true
                return
            }

            for (index in 0 until alignment.length()) {
                val word = alignment.optJSONObject(index)
                val confidence = word?.optDouble("conf", Double.NaN) ?: Double.NaN
                // A missing conf gives NaN and is rejected here. One bad word flags the whole
                // utterance, while valid words still add to the totals.
                if (!confidence.isFinite() || confidence !in 0.0..1.0) {
                    incomplete = true
                } else {
                    total += confidence
                    count++
                    minimum = minOf(minimum, confidence)
                }
            }
        } catch (_: Exception) {
            incomplete = true
        }
    }

    fun result(text: String): SpeechRecognitionQuality = SpeechRecognitionQuality(
        text = text,
        engine = "vosk",
        mean = if (incomplete || count == 0) null else total / count,
        lowest = if (incomplete || count == 0) null else minimum,
        interrupted = interrupted,
    )
}
