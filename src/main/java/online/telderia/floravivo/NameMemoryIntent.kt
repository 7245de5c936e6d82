package online.telderia.floravivo

/**
 * Deterministic owner-name rules for intercepting local chat history before any model call.
 * Automatic checks intentionally accept only a single conservative given name.
 */
object NameMemoryIntent {
    private val self = Regex(
        """^(?:(?:hi|hello|hey)[, ]+)?""" +
            """(?:(?:please )?remember(?:\s*[,:-]\s*|\s+)(?:that\s+)?)?""" +
            """(?:my name is|call me) """ +
            """([\p{L}][\p{L}'’-]{1,39})(?:[.,!]|\s|$)""",
        RegexOption.IGNORE_CASE,
    )
    private val saveCheck = Regex(
        """^(?:did|have) you (?:saved?|stored?|remember(?:ed)?) (?:that|it|my name)[.!?]\s*""",
        RegexOption.IGNORE_CASE,
    )
    private val label = Regex("""\b(?:my|her|his|their) name is\b|\bcall me\b""", RegexOption.IGNORE_CASE)

    /** Cheap prefilter for name statements. */
    fun isNameStatement(text: String): Boolean =
        label.containsMatchIn(text) || Regex("""\b(?:i'?m|i am) called\b""", RegexOption.IGNORE_CASE).containsMatchIn(text.trim())

    /** Returns a normalized owner name only for conservative single-name statements. */
    fun ownerName(text: String): String? {
        val clean = text.trim().replace('’', '\'')
        if (clean.endsWith("?")) return null
        val m = self.find(clean) ?: return null
        val name = m.groupValues[1]
        // Stop words and time words are not names.
        if (name.lowercase() in EnrolIntentParser.STOP_NAMES || name.lowercase() in setOf(
                "",
                "later",
                "tomorrow",
                "today",
                "tonight",
                "soon",
                "after",
                "before",
                "again",
                "please",
                "when",
            )
        ) return null

        // `call me` must be followed by nothing or by a known harmless suffix.
        if (m.value.lowercase().contains("call me ")) {
            val suffix = clean.substring(m.range.last + 1).trim().trimEnd('.', '!', '?')
            if (suffix.isNotBlank() && suffix.lowercase() !in setOf("please", "from now on")) {
                return null
            }
        }
        return name.replaceFirstChar { it.uppercase() }
    }

    /** True when the user asks for their own name. */
    fun asksOwnerName(text: String): Boolean {
        val t = saveCheck.replace(text.trim().replace('’', '\''), "").lowercase()
            .trimEnd('.', '!', '?')
        return t in setOf(
            "what is my name",
            "what's my name",
            "whats my name",
            "do you remember my name",
            "do you know my name",
        )
    }

    /** True for an explicit request to save the owner's name. */
    fun asksToSaveOwnerName(text: String): Boolean {
        val t = text.trim().lowercase().trimEnd('.', '!', '?')
        return t in setOf(
            "save my name",
            "save my name then",
            "save my name please",
            "please save my name",
            "remember my name",
        )
    }
}
