package online.telderia.floravivo

/**
 * Local mood protocol for character replies.
 *
 * The app must not trust a mood tag as a safety boundary. Keeping the parser tiny and
 * deterministic lets malformed provider output degrade to plain text.
 */
object MoodTags {
    private val TAG = Regex("""\[\s*mood\s*:\s*(.*?)\s*\]""", RegexOption.IGNORE_CASE)

    /** Maps a mood word to an app mood. Unknown words fall through to null. */
    fun moodFor(word: String?): Mood? = when (word?.lowercase()?.trim()) {
        "happy", "cheerful", "joy", "joyful", "excited", "love", "proud",
        "amused", "pleased", "playful", "grateful" -> Mood.HAPPY
        "concerned", "unsure", "confused", "disappointed", "worried", "sorry",
        "idle", "neutral", "okay", "ok", "sad", "calm", "sleepy", "tired",
        "alert", "surprised" -> Mood.IDLE
        "think", "thinking", "pondering", "curious", "focused", "considering" -> Mood.THINKING
        "listening", "attentive", "waiting" -> Mood.LISTENING
        "speaking", "talking" -> Mood.SPEAKING
        else -> null
    }

    /** Removes mood tags from [s] without mapping moods. */
    fun strip(s: String): String =
        TAG.replace(s, " ").replace(Regex("""\s+"""), " ").trim()

    /** Display text plus the mood of the last tag, if any. */
    data class Parsed(val text: String, val mood: Mood?)

    fun parse(s: String): Parsed {
        var mood: Mood? = null
        TAG.findAll(s).forEach { mood = moodFor(it.groupValues.getOrNull(1)) }
        return Parsed(strip(s), mood)
    }
}
