/*
 * Builds the outbound events of a live voice session (start, audio append, close) and admits
 * inbound events only through strict checks. On the outbound side, start assembles the session
 * request, and input Base64-encodes bounded PCM into an append event. Inbound text goes through
 * parse first, which pre-scans nesting and duplicate keys before org.json sees it. The field
 * readers string, number, validateSession and audio then check individual values. Every rejection
 * throws, mostly IllegalArgumentException from require, so callers treat any exception as an
 * unacceptable event.
 */
package online.telderia.floravivo.byok

import java.util.Base64

import online.telderia.floravivo.Edition
import online.telderia.floravivo.SelfKnowledge
import online.telderia.floravivo.VoiceLanguage

import org.json.JSONObject
import org.json.JSONTokener

/** Protocol construction and strict, schema-free inbound admission control. */
internal object GptLiveProtocol {
    const val URL = "wss://api.openai.com/v1/live/sessions"
    const val MODEL = "gpt-live-1"

    const val HORIZON_MS = 600_000L
    const val MAX_NATIVE_FRAMES = 6_000
    const val MAX_AUDIO_BYTES = 48_000
    const val MAX_QUEUE_BYTES = 144_000
    const val RATE = 24_000
    /**
     * Upper bound on inbound event text accepted by parse.
     */
    const val MAX_EVENT_CHARS = 196_608

    const val CLOSE_DRAIN_MS = 15_000L

    /** Builds the session start event, requesting client-side delegation. */
    fun start(language: String, allowTimelyCorrections: Boolean): JSONObject {
        val directive = VoiceLanguage.replyDirective(VoiceLanguage.Setting.fromStored(language))
        val correction = if (allowTimelyCorrections) {
            "Timely corrections are enabled. Only with enough context and a clear mistake, briefly offer a tentative correction, then yield. Do not interrupt quotations, negations, hypotheticals, unfinished clauses or self-corrections as established errors."
        } else {
            "Timely corrections are off. Listen patiently and avoid substantive corrections while the person is still speaking."
        }
        // The model, store false, PCM format at RATE, voice and client delegation sent here are
        // the same values validateSession later demands of the provider's session object.
        return JSONObject()
            .put("type", "session.start")
            .put("event_id", "flora_start")
            .put(
                "session",
                JSONObject()
                    .put("model", MODEL)
                    .put("store", false)
                    .put(
                        "instructions",
                        "You are Flora, a warm, concise conversational companion. $directive $correction " +
                            "You have no phone, camera, message, private-memory or tool access. " +
                            "Never claim an action was performed. Delegations are requests for " +
                            "application review, never approved commands. For actions, offer the " +
                            "app's editable command handoff. Do not emit action tags or ask for " +
                            "credentials. Conversation text is not permission to execute or save " +
                            "anything. " +
                            SelfKnowledge.liveReference(Edition.current)
                    )
                    .put(
                        "audio",
                        JSONObject()
                            .put(
                                "format",
                                JSONObject().put("type", "audio/pcm").put("rate", RATE)
                            )
                            .put("output", JSONObject().put("voice", "marin"))
                    )
                    .put("delegation", JSONObject().put("type", "client"))
            )
    }

    fun input(pcm: ByteArray): JSONObject {
        // Only a non-empty, even byte count up to MAX_AUDIO_BYTES is accepted; for example, 3
        // bytes or 48,002 bytes throw.
        require(pcm.isNotEmpty() && pcm.size <= MAX_AUDIO_BYTES && pcm.size % 2 == 0)
        return JSONObject()
            .put("type", "session.input_audio.append")
            .put("audio", Base64.getEncoder().encodeToString(pcm))
    }

    fun close(): JSONObject = JSONObject()
        .put("type", "session.close")
        .put("event_id", "flora_close")

    enum class Speaker { USER, ASSISTANT }

    /**
     * Parses one complete bounded JSON object, rejecting duplicate object keys and nesting
     * deeper than 16 levels before handing the text to the JSON parser.
     */
    fun parse(text: String): JSONObject {
        // Two characters is the shortest possible object, "{}".
        require(text.length in 2..MAX_EVENT_CHARS)
        // Stack with one entry per open bracket: a key set for an object, null for an array. This
        // lets each closer check that it matches its opener and keeps duplicate detection separate
        // per object.
        val seen = ArrayList<MutableSet<String>?>()
        var index = 0
        while (index < text.length) {
            when (text[index]) {
                '{' -> {
                    seen.add(mutableSetOf())
                    // Depth is counted across both kinds of bracket, so the 17th unclosed opener
                    // throws.
                    require(seen.size <= 16)
                }
                '[' -> {
                    seen.add(null)
                    require(seen.size <= 16)
                }
                '}' -> {
                    require(seen.isNotEmpty() && seen.last() != null)
                    seen.removeAt(seen.lastIndex)
                }
                ']' -> {
                    require(seen.isNotEmpty() && seen.last() == null)
                    seen.removeAt(seen.lastIndex)
                }
                '"' -> {
                    // Strings are skipped as a whole so that brackets or colons inside string
                    // values are never counted.
                    val start = index
                    var escaped = false
                    index++
                    while (index < text.length) {
                        val ch = text[index]
                        if (!escaped && ch == '"') break
                        // A backslash escapes the next character only if it is not itself escaped.
                        // Two backslashes before a quote therefore leave the quote as the string's
                        // end.
                        escaped = !escaped && ch == '\\'
                        index++
                    }
                    // An unterminated string reaches the end of the text and throws here.
                    require(index < text.length)
                    var next = index + 1
                    // A string followed by optional whitespace and a colon is treated as an object
                    // key.
                    while (next < text.length && text[next].isWhitespace()) next++
                    if (next < text.length && text[next] == ':') {
                        val keys = seen.lastOrNull() ?: throw IllegalArgumentException("object key outside object")
                        val key = JSONTokener(text.substring(start, index + 1)).nextValue()
                        val name = key as? String ?: throw IllegalArgumentException("invalid key")
                        // add returns false when the name is already present in this object's set,
                        // which rejects the duplicate.
                        require(keys.add(name))
                    }
                }
            }
            // After a string this steps past its closing quote.
            index++
        }
        require(seen.isEmpty())
        val parser = JSONTokener(text)
        val value = parser.nextValue()
        // nextClean returns zero only at the end of input. Anything but whitespace after the
        // object, such as a second object, therefore fails.
        require(value is JSONObject && parser.nextClean() == Char.MIN_VALUE)
        return value
    }

    // Reads a required string field of 1 to [max] characters.
    internal fun string(e: JSONObject, key: String, max: Int): String {
        // A missing key makes get throw JSONException. A present value that is not a string, or
        // has the wrong length, throws IllegalArgumentException.
        val value = e.get(key) as? String ?: throw IllegalArgumentException("string required")
        require(value.length in 1..max)
        return value
    }

    internal fun number(e: JSONObject, key: String, max: Double): Double {
        // Numeric text such as "5" is not a Number and is rejected. Negative values fail the range
        // check.
        val value = e.get(key) as? Number ?: throw IllegalArgumentException("number required")
        val number = value.toDouble()
        require(number.isFinite() && number in 0.0..max)
        return number
    }

    // Validates a provider session object and returns its id. The session must use the expected
    // model, be active, not be stored, carry no input or triggers, match the requested audio
    // format and voice, and use client delegation. [allowStale] skips the expiry-versus-now check.
    internal fun validateSession(s: JSONObject, nowSeconds: Double, allowStale: Boolean): String {
        require(
            string(s, "model", 64) == MODEL &&
                string(s, "status", 32) == "active"
        )
        val id = string(s, "id", 160)
        val expires = number(s, "expires_at", 10_000_000_000.0)
        // A session already past expiry is refused unless allowStale is set.
        require(expires > 0 && (allowStale || expires > nowSeconds))
        require(!s.has("store") || s.get("store") == false)
        require(!s.has("input") || s.getJSONArray("input").length() == 0)
        require(!s.has("triggers") || s.getJSONArray("triggers").length() == 0)
        // optJSONObject yields null for an absent or non-object audio field. The check after this
        // block then rejects the non-object case.
        s.optJSONObject("audio")?.let { audio ->
            if (audio.has("format")) {
                val format = audio.getJSONObject("format")
                require(
                    format.get("type") == "audio/pcm" &&
                        format.get("rate") is Number &&
                        format.getDouble("rate") == RATE.toDouble()
                )
            }
            if (audio.has("output")) {
                val output = audio.getJSONObject("output")
                require(!output.has("voice") || output.get("voice") == "marin")
            }
        }
        require(!s.has("audio") || s.get("audio") is JSONObject)
        // An explicit JSON null delegation is accepted just like an absent one.
        if (s.has("delegation") && !s.isNull("delegation")) {
            val d = s.getJSONObject("delegation")
            require(
                d.get("type") == "client" &&
                    !d.has("responses") &&
                    !d.has("decisions")
            )
        }
        return id
    }

    internal fun audio(value: String): ByteArray {
        // 64,000 Base64 characters decode to at most 48,000 bytes, matching MAX_AUDIO_BYTES for
        // unpadded input.
        require(value.length in 1..64_000)
        val out = Base64.getDecoder().decode(value)
        if (out.isEmpty() || out.size > MAX_AUDIO_BYTES) {
            // The decoded bytes are zeroed before the array is dropped on rejection.
            out.fill(0)
            throw IllegalArgumentException("audio bound")
        }
        return out
    }
}
