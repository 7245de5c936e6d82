/*
 * Turns a list of notification entries into one English answer. `summary` lists up to five of the
 * newest distinct notifications. `latestSender` picks the newest message with a positive timestamp
 * across all entries, falls back to the newest notification's title when none exists, and hands an
 * empty list to `summary`. Both pass shown text through `clean` before using it.
 */
package online.telderia.floravivo.inbox

/** Builds a conservative, readable answer from notification previews we can actually see. */
object InboxPreview {
    /**
     * `latestSender` treats an `at` of zero or below as an unknown time.
     */
    data class Message(val at: Long, val sender: String)

    data class Entry(
        val key: String,
        val at: Long,
        val title: String,
        val text: String,
        val messages: List<Message> = emptyList(),
    )

    fun latestSender(app: String, entries: List<Entry>): String {
        /**
         * With no entries, the answer is `summary`'s "no active previews" text.
         */
        if (entries.isEmpty()) return summary(app, entries)
        /**
         * If no message has a positive timestamp, the `run` block returns from the whole function
         * with title-based text.
         */
        val latest = entries.flatMap { it.messages }
            .filter { it.at > 0L }
            .maxByOrNull { it.at }
            ?: run {
                val newest = entries.maxBy { it.at }
                val name = clean(newest.title)
                val who = if (name.isBlank()) "hidden." else "labelled $name."
                return "The newest active $app notification is $who Its preview " +
                    "doesn't identify an individual sender or message time, so I can't confirm " +
                    "who messaged you last."
            }
        val name = clean(latest.sender)
        /**
         * An entry without any timed message cannot be compared with the others, so the answer
         * adds this caveat.
         */
        val scope = if (entries.any { entry -> entry.messages.none { it.at > 0L } }) {
            " Some active previews have no message time, so I can't confirm who messaged you last across them."
        } else " This covers active previews only, not all chats."
        if (name.isBlank()) {
            return "The latest timestamped $app message preview hides its sender. " +
                "I can't identify who sent it.$scope"
        }
        return "The latest timestamped $app message preview is from $name.$scope"
    }

    private fun clean(value: String): String =
        value.replace(Regex("[\\p{Cc}\\p{Cf}]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(280)

    fun summary(app: String, entries: List<Entry>): String {
        // Sorting newest first before `distinctBy` keeps the newest copy of each key.
        val newest = entries.sortedByDescending { it.at }.distinctBy { it.key }
        if (newest.isEmpty()) {
            return "There are no active $app notification previews. That doesn't mean " +
                "there are no unread messages; muted chats and older history aren't available here."
        }
        val items = newest.take(5).map { entry ->
            val sender = clean(entry.title)
            val text = clean(entry.text).ifBlank { "Message text is hidden or unavailable." }
            // The title prefix is left out when the text already starts with "Title:" in any case,
            // which avoids output like "Ann: Ann: hi".
            if (sender.isBlank()) text else "${sender}: $text".takeIf {
                !text.startsWith("$sender:", ignoreCase = true)
            } ?: text
        }
        // For example, 8 distinct entries give 5 items, so `more` is 3.
        val more = newest.size - items.size
        val tail = if (more > 0) " There are $more more active notifications." else ""
        return "From $app's active notification previews: ${items.joinToString("; ")}$tail " +
            "This is notification content, not the full chat history."
    }
}
