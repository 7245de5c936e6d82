/*
 * Turns text into speech with the ElevenLabs API, plays the returned MP3 through MediaPlayer, and
 * fetches the account's voice list. speak builds its request with the companion's request,
 * enqueues it as a bounded call, and reads the body on the network thread up to MAX_AUDIO. It then
 * posts to the main looper to write a temp file and prepare a player. A shared epoch counter,
 * bumped by stop, turns every callback from an earlier speak into a no-op; stop also cancels the
 * call, releases the player and deletes the file. voices blocks the calling thread.
 */
package online.telderia.floravivo

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer
import online.telderia.floravivo.byok.WholeCall
import org.json.JSONArray
import org.json.JSONObject

class CloudSpeech(
  private val context: Context,
  private val http: Call.Factory = client(),
) {
  data class VoiceOption(val id: String, val label: String)
  private val main = Handler(Looper.getMainLooper())
  private var player: MediaPlayer? = null
  private var call: Call? = null
  /**
   * speak captures this value as its turn, and every later callback compares its turn against it
   * before touching state.
   */
  private var epoch = 0L
  private var audioFile: File? = null

  fun stop() {
    // The bump comes first, so callbacks that are already posted or in flight see a mismatch and
    // do nothing.
    epoch += 1
    call?.cancel(); call = null
    runCatching { player?.stop() }
    runCatching { player?.release() }
    player = null
    audioFile?.delete(); audioFile = null
  }

  // Each call starts a new epoch; callbacks belonging to an older epoch are ignored.
  fun speak(
    key: String, voice: String, model: String, text: String,
    start: () -> Unit, done: () -> Unit, fallback: () -> Unit,
    failure: (String) -> Unit = {},
    language: LanguageDetect.Lang? = null,
  ) {
    stop()
    val turn = epoch
    // Posting moves the epoch check and the cleanup onto the main looper, where the playback
    // callbacks also run.
    fun fail(turn: Long, failure: (String) -> Unit, fallback: () -> Unit, reason: String) {
      main.post { if (turn == epoch) { stop(); failure(reason); fallback() } }
    }
    // require in request throws on bad input; in that case failure and fallback run at once on the
    // caller's thread, with no post.
    val request = runCatching { request(key, voice, model, text, language) }.getOrNull()
      ?: run { failure("invalid_request"); fallback(); return }
    val c = WholeCall.bound(http.newCall(request), CALL_TIMEOUT_MS)
    call = c
    c.enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) {
        fail(turn, failure, fallback, "transport")
      }
      override fun onResponse(call: Call, response: Response) {
        // Each throw below first overwrites reason, so fail reports the specific cause; this
        // default is left only for plain read errors.
        var reason = "audio_read"
        val audio = runCatching {
          response.use {
            if (!it.isSuccessful) { reason = "http_${it.code}"; throw IOException("HTTP failure") }
            val body = it.body ?: run { reason = "no_audio"; throw IOException("no audio") }
            // contentLength is -1 when the length is unknown, which passes this check, so the loop
            // below still enforces the cap.
            if (body.contentLength() > MAX_AUDIO) { reason = "audio_limit"; throw IOException("audio too large") }
            val source = body.source(); val out = Buffer(); var total = 0L
            while (true) {
              val n = source.read(out, 8192L); if (n < 0) break
              total += n
              // The body is read in chunks of up to 8192 bytes and fails once the running total
              // passes 1,000,000, so the cap holds even without a declared length.
              if (total > MAX_AUDIO) { reason = "audio_limit"; throw IOException("audio too large") }
            }
            out.readByteArray().also { if (it.isEmpty()) { reason = "no_audio"; throw IOException("no audio") } }
          }
        }.getOrNull()
        if (audio == null) { fail(turn, failure, fallback, reason); return }
        main.post {
          if (turn != epoch) return@post
          try {
            // The file is recorded in audioFile before playback, so stop deletes it even if setup
            // fails partway.
            val file = File.createTempFile("flora-voice-", ".mp3", context.cacheDir)
            audioFile = file; file.writeBytes(audio)
            val mediaPlayer = MediaPlayer()
            player = mediaPlayer
            mediaPlayer.apply {
              setAudioAttributes(
                AudioAttributes.Builder()
                  .setUsage(AudioAttributes.USAGE_ASSISTANT)
                  .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
              )
              setDataSource(file.absolutePath)
              setOnPreparedListener { if (turn == epoch) { mediaPlayer.start(); start() } }
              // stop releases the player and deletes the temp file, and only then does done run.
              setOnCompletionListener { if (turn == epoch) { this@CloudSpeech.stop(); done() } }
              // Returning true marks the error as handled, so the completion listener does not
              // also fire.
              setOnErrorListener { _, _, _ -> fail(turn, failure, fallback, "playback"); true }
              prepareAsync()
            }
          } catch (_: Exception) {
            fail(turn, failure, fallback, "playback_setup")
          }
        }
      }
    })
  }

  fun voices(key: String): Result<List<VoiceOption>> = runCatching {
    if (key.isBlank()) throw IOException("Add your ElevenLabs key first")
    val request = Request.Builder()
      .url("https://api.elevenlabs.io/v2/voices?page_size=100")
      .header("xi-api-key", key).get().build()
    WholeCall.bound(http.newCall(request), CALL_TIMEOUT_MS).execute().use { response ->
      if (!response.isSuccessful) throw IOException("ElevenLabs HTTP ${response.code}")
      val body = response.body ?: throw IOException("No voice list")
      val source = body.source()
      // source.request returns true when the buffer can hold MAX_AUDIO + 1 bytes, meaning the body
      // is over the cap; the audio cap is reused for this JSON.
      if (body.contentLength() > MAX_AUDIO || source.request(MAX_AUDIO + 1)) {
        throw IOException("Voice list too large")
      }
      parseVoices(source.readUtf8())
    }
  }

  companion object {
    const val MAX_AUDIO = 1_000_000L
    const val CALL_TIMEOUT_MS = 18_000L
    private fun client() = OkHttpClient.Builder()
      .connectTimeout(8, TimeUnit.SECONDS)
      .readTimeout(12, TimeUnit.SECONDS)
      .callTimeout(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
      .followRedirects(false).build()
    fun request(
      key: String, voice: String, model: String, text: String,
      language: LanguageDetect.Lang? = null,
    ): Request {
      require(key.isNotBlank() && validVoice(voice))
      // Text must be non-blank, with at most 2000 characters for eleven_v4 and 4000 otherwise;
      // 3000 characters passes for eleven_v3 but fails for eleven_v4.
      require(text.isNotBlank() && text.length <= if (model == "eleven_v4") 2000 else 4000)
      require(model in setOf("eleven_flash_v2_5", "eleven_multilingual_v2", "eleven_v3", "eleven_v4"))
      val body = JSONObject().put("model_id", model)
      language?.let {
        require(LanguageCatalogue.supportsTts(model, it.id))
        // A null hint leaves language_code out of the body, although the support check above has
        // already passed.
        LanguageCatalogue.ttsHint(model, it.id)?.let { hint -> body.put("language_code", hint) }
      }
      // eleven_v4 sends text and voice inside an inputs array to text-to-dialogue, while the other
      // models put the voice id in the path.
      val path = if (model == "eleven_v4") {
        body.put("inputs", JSONArray().put(JSONObject().put("text", text).put("voice_id", voice)))
        "text-to-dialogue"
      } else {
        body.put("text", text)
        "text-to-speech/$voice"
      }
      return Request.Builder()
        .url("https://api.elevenlabs.io/v1/$path?output_format=mp3_44100_128")
        .header("xi-api-key", key).header("Accept", "audio/mpeg")
        .post(body.toString().toRequestBody("application/json".toMediaType()))
        .build()
    }
    /**
     * Only 1 to 100 letters, digits, underscores or hyphens are allowed, which keeps the id safe
     * to place in the URL path.
     */
    fun validVoice(id: String): Boolean = id.matches(Regex("[A-Za-z0-9_-]{1,100}"))
    fun parseVoices(raw: String): List<VoiceOption> {
      val array = JSONObject(raw).optJSONArray("voices") ?: return emptyList()
      // Non-object entries, invalid ids and blank names are dropped, and names are trimmed and cut
      // to 80 characters. For duplicate ids the first entry is kept, and the list stops at 100.
      return (0 until array.length()).mapNotNull { i ->
        val item = array.optJSONObject(i) ?: return@mapNotNull null
        val id = item.optString("voice_id")
        val label = item.optString("name").trim().take(80)
        if (validVoice(id) && label.isNotBlank()) VoiceOption(id, label) else null
      }.distinctBy { it.id }.take(100)
    }
  }
}
