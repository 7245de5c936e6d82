package online.telderia.floravivo

/**
 * Plain-language "bring up a keyboard" requests, matched against a spoken
 * phrase.
 */
object KeyboardIntent {
    // Keyboard phrases, accepted on their own and (except "keyboard please")
    // after "can/could/would you".
    private val KEYBOARD_PHRASES = listOf(
        "bring up a keyboard",
        "bring up the keyboard",
        "bring up keyboard",
        "show me a keyboard",
        "show me the keyboard",
        "show a keyboard",
        "show keyboard",
        "give me a keyboard",
        "give me the keyboard",
        "open the keyboard",
        "open a keyboard",
        "open keyboard",
        "keyboard please",
    )

    // "Type" phrases, accepted only as the whole request.
    private val TYPE_WHOLE = setOf(
        "let me type",
        "let me type it",
        "i want to type",
        "i want to type it",
        "i'd like to type",
    )

    private val DIRECT = alternatives(KEYBOARD_PHRASES + TYPE_WHOLE)

    // Phrases that may follow "can/could/would you".
    private val VERBAL = alternatives(
        (KEYBOARD_PHRASES - "keyboard please") + listOf("let me type", "let me type it"),
    )

    /**
     * Whole-string match: an optional "flora" or "hey flora" lead-in with an optional comma, then
     * a direct phrase (optionally after "please") or "can/could/would you [please]" plus a verbal
     * phrase, then an optional ", please". For example, "hey flora, could you please open
     * keyboard, please" matches.
     */
    private val REQUEST = Regex(
        "(?:(?:hey )?flora,? )?" +
            "(?:(?:please )?$DIRECT" +
            "|" +
            "(?:can|could|would) you (?:please )?$VERBAL)" +
            "(?:,? please)?",
    )

    private val WHITESPACE = Regex("\\s+")

    /**
     * Each phrase is escaped so it matches as literal text inside the alternation.
     */
    private fun alternatives(phrases: Collection<String>): String =
        phrases.joinToString("|", prefix = "(?:", postfix = ")") { Regex.escape(it) }

    fun matches(saidRaw: String): Boolean {
        // Normalised before matching, so "  Open   the Keyboard!! " becomes "open the keyboard".
        // Only trailing punctuation is dropped; inner commas must fit the pattern.
        val said = saidRaw
            .trim()
            .lowercase()
            .replace(WHITESPACE, " ")
            .trimEnd('.', '!', '?')
            .trimEnd()
        return said.isNotEmpty() && REQUEST.matches(said)
    }
}
