/*
 * Recognizes exact spoken commands about listening pace. Both functions normalize the utterance
 * first. isQuery then matches status questions, and parse maps requests to a SpeechTimingPolicy
 * mode. An extra word anywhere makes the match fail.
 */
package online.telderia.floravivo

/** Explicit user instructions for local speech-timing control and transparent status. */
object SpeechTimingIntent {
    /**
     * Punctuation becomes spaces before collapsing, so "Hey Flora, give me more time!" reduces to
     * "give me more time". Apostrophes survive, hence both "dont" and "don't" are listed.
     */
    private fun normalized(text: String): String = text.lowercase()
        .replace(Regex("[?!.,]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
        .removePrefix("hey flora ")
        .removePrefix("flora ")
        .removePrefix("please ")
        .removePrefix("can you ")
        .removePrefix("could you ")
        .removePrefix("please ")
        .removeSuffix(" please")

    fun isQuery(text: String): Boolean = normalized(text) in setOf(
        "what is your current listening pace",
        "what's your current listening pace",
        "what is your listening pace",
        "what's your listening pace",
        "what is your listening mode",
        "what's your listening mode",
        "tell me your listening pace",
        "tell me your current listening pace",
        "how long do you wait after i stop speaking",
    )

    /**
     * Any unlisted phrasing returns null rather than a default mode.
     */
    fun parse(text: String): SpeechTimingPolicy.Mode? = when (normalized(text)) {
        "give me more time",
        "give me more time to speak",
        "listen for longer",
        "wait longer before replying",
        "let me pause",
        -> SpeechTimingPolicy.Mode.PATIENT

        "reply faster",
        "reply quick",
        "reply quicker",
        "reply fast",
        "answer fast",
        "answer quick",
        "answer faster",
        "answer quicker",
        "dont wait so long",
        "don't wait so long",
        -> SpeechTimingPolicy.Mode.QUICK

        "adapt to my pauses",
        "adjust to my pauses",
        "use automatic listening",
        "adjust your listening automatically",
        -> SpeechTimingPolicy.Mode.AUTO

        else -> null
    }
}
