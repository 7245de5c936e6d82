/*
 * Builds the system prompt for the on-device model and trims the chat history sent with it.
 * system() joins a fixed persona text, an optional memory block and then the senses and clock
 * lines, which are added exactly as given with no separator in front of them.
 */
package online.telderia.floravivo.offline

object LocalPrompt {
    /**
     * Counts messages, not user-and-reply pairs, so 6 means at most six role-and-text entries.
     */
    const val MAX_HISTORY_MESSAGES = 6
    const val MAX_MEMORY_CHARS = 1_500

    fun system(
        memoryBlock: String?,
        sensesLine: String,
        clockLine: String,
    ): String {
        val sb = StringBuilder()
        sb.append(
            "You are Flora, a warm, quick-witted voice companion living on the owner's phone. " +
                "You are running on the phone itself with no internet, so you cannot look things up, " +
                "browse, or check live facts; say so plainly instead of guessing. " +
                "Answer in one or two short sentences, plain speech, no lists, no markdown, no emoji. " +
                "Never claim to have done anything on the phone that you were not told you did.",
        )
        // The memory block is added only when non-blank, and capped in length.
        memoryBlock?.trim()?.takeIf { it.isNotEmpty() }?.let {
            sb.append("\n\n").append(it.take(MAX_MEMORY_CHARS))
        }
        sb.append(sensesLine)
        sb.append(clockLine)
        return sb.toString()
    }

    // Keeps the newest turns, bounded, and starting on a user turn.
    fun trimHistory(history: List<Pair<String, String>>): List<Pair<String, String>> {
        var trimmed = if (history.size > MAX_HISTORY_MESSAGES) history.takeLast(MAX_HISTORY_MESSAGES) else history
        // Each entry's first value is its role. For example, with 8 entries the last 6 are kept;
        // if the first of those has the role "assistant" it is dropped, leaving 5. A history with
        // no "user" entry ends up empty.
        while (trimmed.isNotEmpty() && trimmed.first().first != "user") {
            trimmed = trimmed.drop(1)
        }
        return trimmed
    }
}
