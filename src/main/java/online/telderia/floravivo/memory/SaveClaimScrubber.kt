package online.telderia.floravivo.memory

/** Removes the sentences of a model reply that claim something was saved to memory: only the
 *  local store decides what is kept, so the reply may not promise it. */
object SaveClaimScrubber {
    private val CLAIM = Regex(
        "\\b(?:i(?:'ll|’ll| will)|i(?:'ve|’ve| have)|i(?:'m|’m| am)) (?:(?:now|also|just|definitely) )?" +
            "(?:remember(?:ed)?|sav(?:e|ed|ing)|stor(?:e|ed|ing)|not(?:e|ed)|made a note|make a note|" +
            "keep(?:ing)? (?:that|this|it) in mind|add(?:ed)? (?:that|this|it) to (?:my )?memory)\\b|" +
            "\\b(?:saved|stored|noted) (?:to|in) (?:my )?memory\\b",
        RegexOption.IGNORE_CASE,
    )
    private val SENTENCE = Regex("(?<=[.!?])\\s+")

    /** Said instead when every sentence of the reply was a save claim. */
    const val NOTHING_SAVED = "I haven't saved anything to memory."

    fun scrub(raw: String): String {
        val kept = raw.split(SENTENCE).filterNot { CLAIM.containsMatchIn(it) }.joinToString(" ").trim()
        return if (kept.isEmpty() && raw.isNotBlank()) NOTHING_SAVED else kept
    }
}
