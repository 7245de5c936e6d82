/*
 * Detects spoken requests to pass a message on to Claude and extracts the message, trying the
 * verb-led pattern before the bare-name one. It also phrases Claude's answer for speech.
 */
package online.telderia.floravivo

object BridgeIntent {
    const val PASSING_STATUS = "Asking Claude…"

    private val NAMES = listOf("claude", "heimdall", "the orchestrator", "orchestrator", "main brain")
    private const val VERBS = "(?:tell|ask|let|message|send|say to|talk to)"
    /**
     * Example: "hey can you tell Claude that lights are on" yields group 1 "lights are on", with
     * the optional "that " consumed first.
     */
    private val ADDRESSED = Regex(
        "^\\s*(?:hey\\s+|ok(?:ay)?\\s+)?(?:can you\\s+|could you\\s+|please\\s+)?$VERBS\\s+" +
            "(?:${NAMES.joinToString("|")})\\b[ ,:]*" +
            "(?:that\\s+|to\\s+|this\\s*[:\\-]?\\s*)?(.+)$",
        RegexOption.IGNORE_CASE,
    )
    private val DIRECT = Regex(
        "^\\s*(?:hey\\s+)?(?:claude|heimdall|orchestrator)\\b[ ,:!.\\-]+(.+)$",
        RegexOption.IGNORE_CASE,
    )

    private fun norm(s: String): String =
        s.lowercase().replace("'", "").replace("\u2019", "").replace(Regex("\\s+"), " ").trim()

    fun extract(said: String?): String? {
        if (said.isNullOrBlank()) return null
        val t = said.trim()
        for (rx in listOf(ADDRESSED, DIRECT)) {
            val m = rx.find(t) ?: continue
            val body = m.groupValues.getOrNull(1)?.trim().orEmpty()
            // A body shorter than two characters falls through to the next pattern and finally to
            // null. A kept body has its whitespace collapsed and is capped at 2000 characters.
            if (body.length < 2) continue
            return body.replace(Regex("\\s+"), " ").take(2000)
        }
        return null
    }

    @Suppress("unused")
    fun isBridgeRequest(said: String?): Boolean = extract(said) != null

    fun spokenReply(claudeText: String?): String {
        val t = claudeText?.trim().orEmpty()
        return if (t.isEmpty()) "Claude didn't say anything back." else "Claude says: $t"
    }
}
