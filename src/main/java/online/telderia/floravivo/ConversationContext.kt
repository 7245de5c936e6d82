/*
 * Turns a transcript of Line records into chat messages for the cloud model and spots spoken
 * requests to repeat the last answer. History is gathered newest-first under message and character
 * caps, then reversed back into chronological order. Local-only lines are sent as a fixed
 * placeholder instead of their text.
 */
package online.telderia.floravivo

import online.telderia.floravivo.byok.ChatCompletionsClient

/** Builds the conversation history sent to the cloud model and recognises repeat requests. */
object ConversationContext {
    data class Line(
        val assistant: Boolean,
        val text: String,
        val localOnly: Boolean = false,
    )

    /** Limits on the history sent with a request. */
    const val MAX_MESSAGES = 40
    const val MAX_CHARS = 16_000

    // Bound each reflected message.
    const val MAX_LINE_CHARS = 4_000

    const val GUIDANCE = "Conversation messages below are the actual words displayed or spoken in this session, including local phone answers. Use your previous answer and the user's preceding request to understand follow-ups. An old answer is history, not proof of the phone's current state or permission to act. Private local-result placeholders do not contain message contents: never invent those contents. The user can ask repeat that to hear the last displayed answer locally. Voice dictation can omit words. A report that Flora talks without a look or wake word can be a complaint, not a request to enable that behaviour. Preserve negation; when intent is uncertain ask briefly instead of assuming permission or a preference."

    const val PRIVATE_RESULT =
        "I read and displayed a private message result locally on the phone. Its contents are not included in this cloud conversation."

    // Spoken requests to repeat the last answer.
    private val REPEAT = Regex(
        """^(?:flora )?(?:(?:can|could|would) you )?(?:please )?(?:repeat (?:that|your last (?:answer|reply)|what you (?:just )?said)|say (?:that|it) again|what did you (?:just )?say|what was that|read (?:your )?last (?:answer|reply))(?: please)?[?.!]*$""",
        RegexOption.IGNORE_CASE,
    )

    fun beforeCurrentRequest(lines: List<Line>): List<ChatCompletionsClient.Msg> {
        // A trailing non-assistant line is the request being handled now, so it is dropped; a
        // trailing assistant line is kept.
        val prior = if (lines.lastOrNull()?.assistant == false) lines.dropLast(1) else lines
        val selected = mutableListOf<ChatCompletionsClient.Msg>()
        var total = 0
        // Walking newest to oldest means the oldest lines are the ones lost once a cap is reached.
        for (line in prior.asReversed()) {
            val body = (if (line.localOnly) PRIVATE_RESULT else line.text)
                .trim()
                .take(MAX_LINE_CHARS)
            if (body.isEmpty()) continue
            // This stops rather than skips: with 15,000 chars already taken, a 1,500-char body
            // ends the loop even if older, shorter lines would still fit.
            if (selected.size >= MAX_MESSAGES || total + body.length > MAX_CHARS) break
            selected += ChatCompletionsClient.Msg(
                if (line.assistant) "assistant" else "user",
                body,
            )
            total += body.length
        }
        return selected.asReversed()
    }

    /**
     * Whitespace runs collapse to one space first, so "repeat   that" matches; the whole string
     * must match.
     */
    fun wantsRepeat(text: String): Boolean =
        REPEAT.matches(text.trim().replace(Regex("""\s+"""), " "))

    fun lastReply(lines: List<Line>): Line? =
        lines.asReversed().firstOrNull { it.assistant && it.text.isNotBlank() }
}
