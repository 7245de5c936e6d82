package online.telderia.floravivo

import java.util.Locale

/**
 * Which recognizer captures dictation. Default LOCAL
 * (on-device, offline, sin red, sin cuenta) y nube SOLO por voz
 * explícita.
 *
 * @property id persisted identifier.
 */
enum class DictationProvider(val id: String) {
    /**
     * These ids are persisted. Renaming one makes stored values fall back to OFFLINE in
     * fromStored.
     */
    OFFLINE("offline"),
    CHATGPT("chatgpt"),
    OPENROUTER("openrouter");

    companion object {
        /** Spoken request to switch the dictation provider. */
        private val SELECT = Regex(
            "^(?:please\\s+)?(?:use|switch\\s+to)\\s+(openrouter|chatgpt|offline|local|on[- ]device)\\s+(?:for\\s+)?(?:dictation|speech\\s+recognition|transcription|speech[- ]to[- ]text)(?:\\s+please)?[.!]?$",
            RegexOption.IGNORE_CASE,
        )

        /** Resolve a stored id leniently. An unknown id resolves to
         * OFFLINE; an absent id resolves to CHATGPT only when the
         * legacy ChatGPT setting is on, otherwise OFFLINE. */
        fun fromStored(id: String?, legacyChatGptEnabled: Boolean = false): DictationProvider =
            if (id == null) {
                if (legacyChatGptEnabled) CHATGPT else OFFLINE
            } else {
                entries.firstOrNull { it.id == id } ?: OFFLINE
            }

        /** Parses a spoken provider switch; null when the text is not one.
         * "offline", "local" and "on-device" all map to OFFLINE. */
        fun parseIntent(text: String): DictationProvider? {
            // The whole trimmed utterance must be the command, so any text before or after it
            // returns null.
            val match = SELECT.matchEntire(text.trim()) ?: return null
            // Locale.ROOT keeps the mapping the same under any default locale. Anything not
            // matched explicitly becomes OFFLINE.
            return when (match.groupValues[1].lowercase(Locale.ROOT)) {
                "openrouter" -> OPENROUTER
                "chatgpt" -> CHATGPT
                else -> OFFLINE
            }
        }
    }
}
