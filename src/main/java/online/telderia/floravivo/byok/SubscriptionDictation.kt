package online.telderia.floravivo.byok

import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Transcribes a WAV clip through the ChatGPT subscription transcription route. Runtime ownership is modest:
 * at most its own client, one call timeout, the registered in-flight uploads, and cancellation before reading
 * any reply.
 */
class SubscriptionDictation private constructor(
    private val tokens: () -> ChatGptAuth.Tokens?,
    private val http: OkHttpClient,
    private val endpoint: String,
    private val ownsClient: Boolean,
) {
    private val calls = OwnedCalls()

    constructor(tokens: () -> ChatGptAuth.Tokens?) : this(tokens, defaultClient(), ENDPOINT, true)

    // Uses a caller-supplied client, which close() leaves to its owner.
    internal constructor(tokens: () -> ChatGptAuth.Tokens?, http: OkHttpClient, endpoint: String = ENDPOINT) :
        this(tokens, http, endpoint, false)

    /** Returns null for any local refusal, credential, transport, protocol, or bounded-reply failure. */
    fun transcribe(wav: ByteArray, upload: SpeechUpload): String? {
        // 44 bytes is the size of a canonical WAV header, so anything shorter holds no samples.
        if (wav.size !in 44..MAX_WAV_BYTES || upload.cancelled) return null
        // Exactly one live subscription read.
        val live = tokens() ?: return null
        // Cancellation is checked again because it can land while tokens() runs.
        if (upload.cancelled || !CredentialHeader.valid(live.access)) return null
        return try {
            val request = Request.Builder()
                .url(endpoint)
                .header("Authorization", "Bearer ${live.access}")
                .header("originator", "flora_vivo")
                .header("User-Agent", "flora-vivo (Android)")
                .post(MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", "voice.wav", wav.toRequestBody("audio/wav".toMediaType()))
                    .build())
                .build()
            // The remaining 10s governs reader wakeups too, so a silent peer cannot escape in readUtf8().
            val call = WholeCall.bound(http.newCall(request), CALL_TIMEOUT_MS)
            // A call that cannot be registered is never executed.
            if (!calls.register(call)) return null
            try {
                // If the upload was already cancelled, attach cancels this call. execute then
                // throws, and the catch turns that into null.
                upload.attach(call)
                read(call, upload)
            } finally { calls.release(call) }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Non-2xx replies return null, which includes the 3xx replies the default client does not
     * follow. Empty, blank or over-6000-character text also gives null.
     */
    private fun read(call: Call, upload: SpeechUpload): String? = call.execute().use { response ->
        if (!response.isSuccessful || upload.cancelled) return null
        val body = response.body ?: return null
        val source = body.source()
        // Reply is capped at 16 KiB; one extra byte proves an oversized body.
        source.request(16_385L)
        if (source.buffer.size > 16_384L || upload.cancelled) return null
        // Only a bounded text field is read from the reply.
        return JSONObject(source.buffer.readUtf8())
            .optString("text")
            .trim()
            .takeIf { it.length in 1..6000 }
            ?.takeUnless { upload.cancelled }
    }

    fun close() {
        calls.closeAll()
        // A caller-supplied client is closed by its owner, not here.
        if (ownsClient) {
            // Only a client built here is torn down. Pooled connections are evicted before the
            // dispatcher's executor stops.
            http.connectionPool.evictAll()
            http.dispatcher.executorService.shutdown()
        }
    }

    internal val inFlight: Int get() = calls.size

    companion object {
        const val MAX_WAV_BYTES = 832_044
        const val ENDPOINT = "https://chatgpt.com/backend-api/transcribe"
        const val CALL_TIMEOUT_MS = 10_000L

        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .callTimeout(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }
}
