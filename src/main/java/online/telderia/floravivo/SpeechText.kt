package online.telderia.floravivo

/** Removes unsupported emoji symbols before spoken text reaches the platform TTS engine. */
object SpeechText {
    private val EMOJI = Regex("[\\u2600-\\u27BF\\u2B00-\\u2BFF\\uFE00-\\uFE0F\\u200D\\u20E3\\u2190-\\u21FF]|[\\x{1F000}-\\x{1FAFF}]")
    private val WS = Regex("\\s+")

    /**
     * Emoji become spaces first so neighbouring words stay apart. Space runs then collapse.
     */
    fun strip(s: String): String = WS.replace(EMOJI.replace(s, " "), " ").trim()
}
