package online.telderia.floravivo

import online.telderia.floravivo.byok.CloudProvider
import online.telderia.floravivo.byok.ResponseMode

/**
 * Deterministic voice-command parser: response mode and voice switching, model news,
 * provider and model changes, and catalogue queries. Matching is anchored to the whole
 * utterance after stripping the leading "Flora"/"Hey Flora" and polite prefixes
 * ("please", "can you", "could you"); any other input returns null.
 */
object VoiceOptionsIntent {

    /**
     * Voice.eleven is true for the ElevenLabs phrases and false for the phone or offline voice
     * phrases.
     */
    sealed class Command {
        data class Mode(val mode: ResponseMode) : Command()
        data class Voice(val eleven: Boolean) : Command()
        data class ElevenVoice(val name: String) : Command()
        data class NewsEnabled(val enabled: Boolean) : Command()
        /** Asks for the saved model news. */
        data object News : Command()
        data class Catalog(val freeOnly: Boolean) : Command()
        /** model is null when no model was named. */
        data class Provider(val provider: CloudProvider, val model: String?) : Command()
    }

    fun parse(raw: String): Command? {
        // Trailing punctuation is trimmed and whitespace collapsed before lowercasing, so the
        // exact-set lookups below see single-spaced text with no final ".", "?" or "!".
        val t = raw.trim().trimEnd('.', '?', '!')
            .replace(Regex("\\s+"), " ")
            .lowercase()
        // Strip conversational wrappers without loosening the anchored grammar below.
        // Each prefix only matches itself plus a separator, so the command that follows
        // still has to satisfy its own grammar.
        val core = t
            .removePrefix("hey flora, ")
            .removePrefix("hey flora ")
            .removePrefix("flora ")
            .removePrefix("please ")
            .removePrefix("can you ")
            .removePrefix("could you ")
        // mode cues
        Regex("(?:use|switch to|change to|give me) (quick|fast|balanced|thinking|deep thinking)(?: (?:answers|responses|mode))?(?: please)?")
            .matchEntire(core)
            ?.let {
                // Only "balanced" reaches the else branch, because the regex admits no other word.
                return Command.Mode(
                    when (it.groupValues[1]) {
                        "quick", "fast" -> ResponseMode.QUICK
                        "thinking", "deep thinking" -> ResponseMode.THINKING
                        else -> ResponseMode.BALANCED
                    },
                )
            }
        // voice cues
        if (core in setOf("use elevenlabs voices", "use eleven labs voices", "use elevenlabs", "switch to elevenlabs voice", "use 11 labs voices")) return Command.Voice(eleven = true)
        if (core in setOf("use phone voice", "use the phone voice", "switch to phone voice", "use offline voice")) return Command.Voice(eleven = false)
        // The voice name comes from the lowercased core, so it is always lower case.
        Regex("(?:use|switch to) (?:the )?eleven ?labs voice (.+)").matchEntire(core)?.let {
            return Command.ElevenVoice(it.groupValues[1])
        }
        if (core in setOf("check for free models every two hours", "turn on model news", "enable model news")) return Command.NewsEnabled(true)
        if (core in setOf("turn off model news", "disable model news", "stop checking for free models")) return Command.NewsEnabled(false)
        if (core in setOf("what ai news do you have", "what model news do you have", "tell me your ai news")) return Command.News
        if (core in setOf("what models are free", "which models are free", "find free ai models", "check free models", "who is free currently")) return Command.Catalog(freeOnly = true)
        if (core in setOf("which ai is cheapest", "which model is cheapest", "find the cheapest model", "check the cheapest models", "who is the cheapest")) return Command.Catalog(freeOnly = false)
        // provider / model cues
        val m = Regex(
            "(?:use|switch to|change (?:your |the |my )?(?:brain|api|provider) to) (.+)",
        ).matchEntire(core) ?: return null
        val tail = m.groupValues[1].removeSuffix(" please")
        // "openrouter model qwen/qwen3-8b" splits into ["openrouter", "qwen/qwen3-8b"]. Without "
        // model " there is one part and no model.
        val parts = tail.split(" model ", limit = 2)
        // " api" is stripped last, so "deepseek api for your brain" still reduces to "deepseek".
        val providerWord = parts[0].removeSuffix(" as your brain")
            .removeSuffix(" for your brain").removeSuffix(" api")
        // Only providers in OFFERED can match, by id, lowercased label or one of the spoken
        // aliases.
        val provider = CloudProvider.OFFERED.find {
            it.id == providerWord || it.label.lowercase() == providerWord ||
                (it == CloudProvider.CHATGPT && providerWord == "chatgpt") ||
                (it == CloudProvider.OPENROUTER && providerWord == "open router") ||
                (it == CloudProvider.DEEPSEEK && providerWord == "deep seek") ||
                (it == CloudProvider.OPENAI && providerWord == "open ai")
        } ?: return null
        // Keep the model's original casing: slice the un-lowercased input at the same
        // length, and only accept ids made of safe characters.
        val model = run {
            var spoken = raw.trim().trimEnd('.', '?', '!').replace(Regex("\\s+"), " ")
            // This mirrors the " please" removal on the tail, so both strings end at the same
            // character. Seven is the length of " please".
            if (spoken.lowercase().endsWith(" please")) spoken = spoken.dropLast(7)
            parts.getOrNull(1)?.let { wanted ->
                val tail = spoken.trimEnd().takeLast(wanted.trim().length)
                tail.takeIf { it.matches(Regex("[a-zA-Z0-9_./:-]{1,150}")) }
            }
        }
        // A named model that fails the character check rejects the whole command, so the provider
        // is not switched without it.
        if (parts.size > 1 && model == null) return null
        return Command.Provider(provider, model)
    }
}
