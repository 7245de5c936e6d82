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
 * The ONLINE upload leg of dictation: one finished WAV is sent to OpenRouter's
 * `whisper-large-v3` speech-to-text endpoint as a single multipart form-data POST, and the plain
 * transcript is read back.
 *
 * EVERY failure collapses to a NULL: no key, a non-2xx, a network hiccup, an empty or absurdly huge
 * body.
 *
 * The key is READ ON DEMAND through the [key] supplier and travels ONLY in the Authorization header
 * to [ENDPOINT].
 */
class OpenRouterDictation private constructor(
  private val key: () -> String,
  private val http: OkHttpClient,
  // Whether [close] gives this client's pool/dispatcher back. An injected client is owned by
  // whoever injected it and is left untouched.
  private val ownsClient: Boolean,
) {
  /** Uses its own client, and owns it. */
  constructor(key: () -> String) : this(
    key,
    defaultClient(),
    ownsClient = true,
  )

  /**
   * Not owned, so close cancels its calls but never evicts its pool or shuts down its dispatcher.
   */
  constructor(key: () -> String, http: OkHttpClient) : this(key, http, ownsClient = false)

  private val calls = OwnedCalls()

  /**
   * Sends [wav] and blocks until done, an error, or [upload] cancels. The transcript is trimmed; one
   * longer than [MAX_TRANSCRIPT_CHARS] is refused, and the upload is attached to [upload] so a cancel
   * can stop it.
   */
  fun transcribe(wav: ByteArray, upload: SpeechUpload): String? {
    // Anything shorter than a 44-byte WAV header is not a recording; anything past the cap is refused.
    if (wav.size !in 44..MAX_WAV_BYTES || upload.cancelled) return null
    // Every failure below collapses to NULL, INCLUDING a malformed key: a credential with a
    // whitespace/control fragment must never reach a header.
    return try {
      // The supplier is called on every transcription, so a changed key applies to the next
      // upload. A throw from it also collapses to null.
      val apiKey = key().trim()
      // Checked again, because the cancel may have landed while the key was being read.
      if (!CredentialHeader.valid(apiKey) || upload.cancelled) return null
      val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("model", MODEL)
        .addFormDataPart("response_format", "json")
        .addFormDataPart("temperature", "0")
        .addFormDataPart(
          "file",
          "voice.wav",
          wav.toRequestBody("audio/wav".toMediaType()),
        )
        .build()
      val request = Request.Builder()
        .url(ENDPOINT)
        .header("Authorization", "Bearer $apiKey")
        .post(body)
        .build()
      // REGISTERED before it executes, so [close] can cancel it instead of waiting out its own
      // 10s bound.
      val call = WholeCall.bound(http.newCall(request), CALL_TIMEOUT_MS)
      // False only after close, and the call has already been cancelled by then.
      if (!calls.register(call)) return null
      try {
        upload.attach(call)
        // Cancel landed between the work-guard above and attach: don't even fire the request.
        if (upload.cancelled) return null
        read(call, upload)
      } finally {
        // Released on every path, so inFlight returns to its earlier count even when read throws.
        calls.release(call)
      }
    } catch (_: Exception) {
      null
    }
  }

  private fun read(call: Call, upload: SpeechUpload): String? = call.execute().use { response ->
    // A cancelled call surfaces as an IOException, which [transcribe] turns into null.
    if (!response.isSuccessful || upload.cancelled) return null
    // A 2xx that is BIGGER than a transcription could ever be is not a transcription.
    if ((response.body?.contentLength() ?: 0L) > MAX_RESPONSE_BYTES) return null
    // READ one byte past the cap rather than trusting the declared length: an honest content-length
    // must not be the only thing bounding an answer. An oversized body is a refusal, not a partial
    // transcript.
    val source = response.body?.source() ?: return null
    // With a 16,384-byte cap this asks for 16,385 bytes. A body of 16,384 bytes or less ends first
    // and sits whole in the buffer. A larger one fills it past the cap.
    source.request(MAX_RESPONSE_BYTES + 1)
    if (source.buffer.size > MAX_RESPONSE_BYTES || upload.cancelled) return null
    // Only buffered bytes are decoded, which by this point is the entire body.
    val json = JSONObject(source.buffer.readUtf8())
    // Only a string `text` field counts. A NON-STRING payload is REFUSED, not stringified.
    val raw = json.opt("text") as? String ?: return null
    val transcript = raw.trim()
    // An all-whitespace reply counts as no transcript.
    if (transcript.isEmpty() || transcript.length > MAX_TRANSCRIPT_CHARS || upload.cancelled) {
      return null
    }
    transcript
  }

  /** Cancels in-flight calls and, for an owned client, releases its pool and dispatcher. */
  fun close() {
    calls.closeAll()
    // Injected clients are owned by their caller and left exactly as they are.
    if (ownsClient) {
      http.connectionPool.evictAll()
      // After this, an owned client accepts no new async work, so close is final for it.
      http.dispatcher.executorService.shutdown()
    }
  }

  // Visibility for verifying release/close; not a caller-facing concept.
  internal val inFlight: Int get() = calls.size

  companion object {
    /** The ONLY host this class may send a credential to — compile-time constant, not user-editable. */
    const val ENDPOINT = "https://openrouter.ai/api/v1/audio/transcriptions"

    /** Single fixed model — there is deliberately no user-chosen provider or model. */
    const val MODEL = "openai/whisper-large-v3"
    const val MODEL_LABEL = "Whisper Large V3"

    /** A 44-byte header plus 26 s of 16-bit mono 16 kHz audio. */
    const val MAX_WAV_BYTES = 832_044

    /** A plain transcript of one recording — anything past this is a misbehaving endpoint, not speech. */
    const val MAX_TRANSCRIPT_CHARS = 6_000

    /** READING PAST this is REFUSED, not trimmed: a capped PREFIX is a silently truncated transcript. */
    const val MAX_RESPONSE_BYTES = 16L * 1024

    /** The whole upload. */
    const val CALL_TIMEOUT_MS = 10_000L

    // No client-level retry, so the same recording is never sent twice; no redirects, so the
    // credential header is never replayed to another host.
    fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
      .connectTimeout(5, TimeUnit.SECONDS)
      .readTimeout(8, TimeUnit.SECONDS)
      .callTimeout(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
      .followRedirects(false)
      .followSslRedirects(false)
      .retryOnConnectionFailure(false)
      .build()
  }
}
