/*
 * Builds the JSON events sent to the Realtime service and checks incoming audio. configure
 * produces the session.update event with language directive, instructions, audio formats and turn
 * detection. audio decodes a base64 payload into bounded PCM bytes, and truncate builds a
 * conversation.item.truncate event. Out-of-bound input fails through require.
 */
package online.telderia.floravivo.byok

import java.util.Base64

import online.telderia.floravivo.Edition
import online.telderia.floravivo.SelfKnowledge
import online.telderia.floravivo.VoiceLanguage

import org.json.JSONArray
import org.json.JSONObject

/** The complete, narrow Realtime surface Flora is willing to send or receive. */
internal object RealtimeProtocol {
    const val MODEL = "gpt-realtime-2.1"
    const val URL = "wss://api.openai.com/v1/realtime?model=$MODEL"
    /**
     * Used as the rate for both the input and output PCM formats in configure.
     */
    const val OUTPUT_RATE = 24_000
    /**
     * Caps the base64 text that audio accepts before decoding it.
     */
    const val MAX_EVENT_CHARS = 256 * 1024
    /**
     * Caps a decoded chunk at 131072 bytes.
     */
    const val MAX_CHUNK_BYTES = 128 * 1024

    fun configure(language: String): JSONObject {
        val format = JSONObject().put("type", "audio/pcm").put("rate", OUTPUT_RATE)
        // The stored language string is parsed into a setting, and its reply directive is inserted
        // into the instructions.
        val directive = VoiceLanguage.replyDirective(
            VoiceLanguage.Setting.fromStored(language),
        )
        // Server VAD detects turns, but create_response and interrupt_response are false, so the
        // server neither starts nor interrupts replies on its own. Tools is sent as an empty
        // array.
        return JSONObject()
            .put("type", "session.update")
            .put(
                "session",
                JSONObject()
                    .put("type", "realtime")
                    .put("model", MODEL)
                    .put("output_modalities", JSONArray().put("audio"))
                    .put(
                        "instructions",
                        "You are Flora, a helpful companion. $directive Keep replies brief. You have no camera, tools, private memory, device or recovery controls. Never claim an action or memory save. Application commands are handled locally; only answer conversational requests. Never emit action tags. ${SelfKnowledge.liveReference(Edition.current)}",
                    )
                    .put("max_output_tokens", 800)
                    .put("tools", JSONArray())
                    .put(
                        "audio",
                        JSONObject()
                            .put(
                                "input",
                                JSONObject()
                                    .put("format", format)
                                    .put(
                                        "noise_reduction",
                                        JSONObject().put("type", "near_field"),
                                    )
                                    .put(
                                        "transcription",
                                        JSONObject()
                                            .put("model", "gpt-4o-mini-transcribe"),
                                    )
                                    .put(
                                        "turn_detection",
                                        JSONObject()
                                            .put("type", "server_vad")
                                            .put("threshold", 0.6)
                                            .put("prefix_padding_ms", 300)
                                            .put("silence_duration_ms", 450)
                                            .put("create_response", false)
                                            .put("interrupt_response", false),
                                    ),
                            )
                            .put(
                                "output",
                                JSONObject()
                                    .put("format", format)
                                    .put("voice", "marin"),
                            ),
                    ),
            )
    }

    fun audio(data: String): ByteArray {
        // Checked before decoding, so an oversized payload is rejected before its bytes are
        // decoded.
        require(data.length <= MAX_EVENT_CHARS)
        val pcm = Base64.getDecoder().decode(data)
        // Accepts only an even size from 2 to MAX_CHUNK_BYTES; for example, 3 bytes fails. On
        // failure the decoded buffer is zeroed before the exception is thrown.
        require(pcm.size in 2..MAX_CHUNK_BYTES && pcm.size % 2 == 0) {
            pcm.fill(0)
            "invalid PCM length"
        }
        return pcm
    }

    fun truncate(item: String, index: Int, playedMs: Int): JSONObject {
        // Accepts item ids of 1 to 128 chars, content index 0..16 and played time 0..45000 ms.
        // Anything else throws before the event is built.
        require(item.length in 1..128 && index in 0..16 && playedMs in 0..45_000)
        return JSONObject()
            .put("type", "conversation.item.truncate")
            .put("item_id", item).put("content_index", index)
            .put("audio_end_ms", playedMs)
    }
}
