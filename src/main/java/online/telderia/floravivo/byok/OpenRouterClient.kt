package online.telderia.floravivo.byok

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * OpenRouter OpenAI-compatible chat. [ENDPOINT] is fixed (not user-editable).
 * [chat] caps the WHOLE call (a bounded total time the thinking placeholder waits) and the READ
 * ([BoundedRead]) — connect/read timeouts alone let a stalled body or a slow trickle hang it
 * indefinitely.
 */
class OpenRouterClient(
  private val http: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(45, TimeUnit.SECONDS)
    .callTimeout(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    .build(),
  // The WHOLE-call bound. It always stays finite — there is no configuration that disables it.
  private val callTimeoutMs: Long = CALL_TIMEOUT_MS,
) {
  /**
   * A zero or negative bound throws at construction, so a client without a finite whole-call limit
   * can never exist.
   */
  init {
    require(callTimeoutMs > 0) { "a chat call needs a finite whole-call timeout" }
  }

  private val json = "application/json; charset=utf-8".toMediaType()

  sealed class DirectResult {
    data class Ok(val text: String) : DirectResult()
    data class Err(val message: String) : DirectResult()
  }

  fun chat(
    apiKey: String,
    model: String,
    systemPrompt: String,
    userText: String,
    imageB64: String? = null,
    maxTokens: Int = 600,
  ): DirectResult {
    // Trimmed before the blank check, so a whitespace-only key counts as "no key" rather than "bad
    // key".
    val trimmedKey = apiKey.trim()
    if (trimmedKey.isBlank()) return DirectResult.Err("no key")
    // A newline/CR in a Bearer fragment is a latent header-injection channel (a pasted token
    // carrying "\r\n" must not grow into a smuggled header). Refused before anything is sent.
    if (!CredentialHeader.valid(trimmedKey)) return DirectResult.Err("bad key")

    // chat never throws: failures while building the body or the request come back as Err("bad
    // request").
    val body = try {
      buildRequestBody(model, systemPrompt, userText, imageB64, maxTokens)
    } catch (_: Exception) {
      return DirectResult.Err("bad request")
    }
    val request = try {
      Request.Builder()
        .url(ENDPOINT)
        .header("Authorization", "Bearer $trimmedKey")
        .header("Content-Type", "application/json")
        .header("HTTP-Referer", REFERER)
        .header("X-Title", TITLE)
        .post(body.toString().toRequestBody(json))
        .build()
    } catch (_: Exception) {
      return DirectResult.Err("bad request")
    }

    return try {
      // The response is closed by use on every path, including the early returns inside the block.
      WholeCall.bound(http.newCall(request), callTimeoutMs).execute().use { response ->
        if (!response.isSuccessful) return DirectResult.Err("HTTP ${response.code}")
        // At most 1 MiB (1,048,576 bytes) of body is read; anything more ends as "response too
        // large".
        val rawText = response.body?.let { BoundedRead.text(it, 1_048_576L) }
          ?: return DirectResult.Err("no body")
        parseContent(rawText)
      }
    } catch (_: BoundedRead.TooLarge) {
      DirectResult.Err("response too large")
    } catch (e: Exception) {
      // simpleName is empty for anonymous exception classes, which is why the fallback text
      // exists.
      DirectResult.Err(e.javaClass.simpleName.ifBlank { "network error" })
    }
  }

  private fun buildRequestBody(
    model: String,
    systemPrompt: String,
    userText: String,
    imageB64: String?,
    maxTokens: Int,
  ): JSONObject {
    val messages = JSONArray().apply {
      put(JSONObject().put("role", "system").put("content", systemPrompt))
      put(JSONObject().apply {
        put("role", "user")
        // A null or blank image sends content as a plain string. Otherwise content is a text part
        // plus an image_url part, labelled as JPEG.
        if (!imageB64.isNullOrBlank()) {
          put("content", JSONArray().apply {
            put(JSONObject().put("type", "text").put("text", userText))
            put(JSONObject().put("type", "image_url").put(
              "image_url",
              JSONObject().put("url", "data:image/jpeg;base64,$imageB64"),
            ))
          })
        } else {
          put("content", userText)
        }
      })
    }
    return JSONObject()
      .put("model", model)
      .put("messages", messages)
      .put("max_tokens", maxTokens.coerceIn(16, 4096))
      .put("stream", false)
  }

  private fun parseContent(rawText: String): DirectResult {
    return try {
      // Only the first choice is read. A missing message or content becomes "", which is reported
      // as "empty reply".
      val choices = JSONObject(rawText).optJSONArray("choices")
      if (choices == null || choices.length() == 0) return DirectResult.Err("no choices")
      val message = choices.getJSONObject(0).optJSONObject("message")
      val text = if (message == null || message.isNull("content")) "" else message.optString("content", "")
      if (text.isBlank()) DirectResult.Err("empty reply") else DirectResult.Ok(text)
    } catch (_: Exception) {
      DirectResult.Err("bad response")
    }
  }

  companion object {
    const val ENDPOINT = "https://openrouter.ai/api/v1/chat/completions"
    const val REFERER = "https://vendor.example/flora"
    const val TITLE = "Flora"

    /** The user staring at a thinking placeholder must get a bounded answer. */
    const val CALL_TIMEOUT_MS = 60_000L
  }
}
