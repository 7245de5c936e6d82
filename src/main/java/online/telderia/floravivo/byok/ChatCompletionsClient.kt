/*
 * Sends non-streaming chat completion requests to OpenAI-compatible endpoints and turns each reply
 * into an Ok or Err result. complete validates its inputs, then calls send up to three times and
 * steps down after an HTTP 400: first with the mode's extras, then without them, then (for OpenAI
 * only) with max_completion_tokens. send builds the JSON body with buildBody, registers the call
 * with the shared ProviderRequest through begin, attach and detach, caps the response size, and
 * passes the raw text to parseContent. The ProviderRequest's terminalError is checked between
 * steps, and when set it replaces whatever result a step produced.
 */
package online.telderia.floravivo.byok

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The OpenAI-compatible `/chat/completions` wire client.
 * Plain OkHttp, fixed caps and timeouts, bounded responses.
 * `stream:false`: one complete JSON per turn.
 * An empty completion is broken, never a reply to trust.
 */
class ChatCompletionsClient(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
) {
    data class Msg(val role: String, val text: String,
                   /** When set, this turn becomes a content-parts
                    *  message carrying this as a jpeg data URI in
                    *  OpenAI's `image_url` shape. Every other turn
                    *  stays a plain string content. */
                   val imageB64: String? = null)

    /** Token usage as reported by the provider; null when it sent none. */
    data class Usage(val prompt: Int, val completion: Int, val cachedPrompt: Int)
    /**
     * Ok always holds non-empty trimmed text. usage is declared in the body, so it is not part of
     * the data class's equals, hashCode or copy.
     */
    sealed class Result {
        data class Ok(val text: String) : Result() {
            var usage: Usage? = null
        }
        data class Err(val message: String) : Result()
    }

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    companion object {
        // 1 shl 20 is 1,048,576 bytes, the largest response body send will read.
        const val MAX_RESPONSE_BYTES = 1L shl 20

        fun buildBody(provider: CloudProvider, model: String, messages: List<Msg>,
                      maxTokens: Int, extras: Boolean = true,
                      completionTokens: Boolean = false,
                      mode: ResponseMode = ResponseMode.QUICK): JSONObject {
            val arr = JSONArray()
            messages.forEach { m ->
                val message = JSONObject().put("role", m.role)
                // A null, empty or whitespace-only imageB64 keeps the turn as a plain string.
                if (m.imageB64.isNullOrBlank()) {
                    message.put("content", m.text) // plain string: unchanged turn
                } else {
                    message.put("content", JSONArray()
                        .put(JSONObject().put("type", "text").put("text", m.text))
                        .put(JSONObject().put("type", "image_url").put("image_url",
                            JSONObject().put("url",
                                "data:image/jpeg;base64,${m.imageB64}"))))
                }
                arr.put(message)
            }
            // maxTokens is clamped before sending. For example, 600 stays 600, 3 becomes 8, and
            // 10000 becomes 4096 in QUICK or 8192 in THINKING. completionTokens only changes which
            // key carries the value.
            return JSONObject()
                .put("model", model).put("messages", arr)
                .put(if (completionTokens) "max_completion_tokens" else "max_tokens",
                    maxTokens.coerceIn(8, if (mode == ResponseMode.THINKING) 8192 else 4096))
                .put("stream", false) // one complete JSON per turn
                .also { root ->
                    if (extras) {
                        // Extras are copied after the base fields, so an extra key such as
                        // "stream" or "model" overwrites the value set above.
                        mode.extras(provider)?.let {
                            for (key in it.keys()) root.put(key, it.get(key))
                        }
                    }
                }
        }

        // Any parse failure, such as a non-JSON body or a non-object first choice, is caught and
        // reported as "bad response".
        fun parseContent(raw: String): Result = try {
            val root = JSONObject(raw)
            val choices = root.optJSONArray("choices")
            if (choices == null || choices.length() == 0) Result.Err("no choices")
            else {
                // A JSON null content and a whitespace-only content both end up as "" and are
                // reported as "empty reply".
                val text = choices.getJSONObject(0).optJSONObject("message")
                    ?.let { if (it.isNull("content")) "" else it.optString("content","").trim() }
                    .orEmpty()
                // An empty completion is not a reply; treat it as a failure.
                if (text.isEmpty()) Result.Err("empty reply")
                else Result.Ok(text).apply { usage = parseUsage(root) }
            }
        } catch (_: Exception) { Result.Err("bad response") }

        /** Cache hits come either as a flat `prompt_cache_hit_tokens` or as
         *  `prompt_tokens_details.cached_tokens`; a miss is 0 either way. */
        fun parseUsage(root: JSONObject): Usage? {
            val u = root.optJSONObject("usage") ?: return null
            if (!u.has("prompt_tokens")) return null
            // When both cache fields are present, the flat prompt_cache_hit_tokens wins. optInt
            // yields 0 for a missing or non-numeric value.
            val cached = when {
                u.has("prompt_cache_hit_tokens") -> u.optInt("prompt_cache_hit_tokens")
                u.optJSONObject("prompt_tokens_details") != null ->
                    u.optJSONObject("prompt_tokens_details")!!.optInt("cached_tokens")
                else -> 0
            }
            return Usage(u.optInt("prompt_tokens"), u.optInt("completion_tokens"), cached)
        }
    }

    /**
     * Ask the provider. On an HTTP 400 the request is re-sent once without
     * the mode's extras and then, for OpenAI, with `max_completion_tokens`.
     */
    fun complete(provider: CloudProvider, apiKey: String, model: String,
                 messages: List<Msg>, maxTokens: Int = 600,
                 /** Full chat URL; defaults to the provider's preset. */
                 endpoint: String = provider.endpoint,
                 mode: ResponseMode = ResponseMode.QUICK,
                 request: ProviderRequest = ProviderRequest(ProviderRequest.budget(mode))): Result {
        // An already-terminal request returns its error before any validation or network work.
        request.terminalError()?.let { return Result.Err(it) }
        val key = apiKey.trim()
        if (provider.subscription) return Result.Err("wrong client")
        if (key.isBlank() && provider.needsKey) return Result.Err("no key")
        if (key.isNotBlank() && !CredentialHeader.valid(key)) return Result.Err("bad key")
        if (endpoint.isBlank()) return Result.Err("no address")
        if (model.isBlank()) return Result.Err("no model")
        if (messages.isEmpty()) return Result.Err("no messages")

        var result = send(provider, key, endpoint, model, messages,
            maxTokens, extras = true, completionTokens = false, mode = mode,
            request = request)
        request.terminalError()?.let { return Result.Err(it) }
        // This retry happens only when the mode actually adds extras for this provider. Otherwise
        // a resend would be byte-identical.
        if (result is Result.Err && result.message == "HTTP 400" &&
            mode.extras(provider) != null) {
            request.record("retry_compatibility", provider.id)
            result = send(provider, key, endpoint, model, messages,
                maxTokens, extras = false, completionTokens = false, mode = mode,
                request = request)
        }
        request.terminalError()?.let { return Result.Err(it) }
        // This retry is reached either when the extras-free retry also got a 400, or when no
        // extras existed and the first attempt got a 400.
        if (result is Result.Err && result.message == "HTTP 400" &&
            provider == CloudProvider.OPENAI) {
            request.record("retry_compatibility", provider.id)
            result = send(provider, key, endpoint, model, messages,
                maxTokens, extras = false, completionTokens = true, mode = mode,
                request = request)
        }
        return result
    }

    private fun send(
        provider: CloudProvider,
        key: String,
        endpoint: String,
        model: String,
        messages: List<Msg>,
        maxTokens: Int,
        extras: Boolean,
        completionTokens: Boolean,
        mode: ResponseMode,
        request: ProviderRequest
    ): Result {
        val body = try {
            buildBody(provider, model, messages, maxTokens, extras,
                completionTokens, mode)
        } catch (_: Exception) {
            return Result.Err("bad request")
        }
        // Request.Builder.url throws on a malformed URL, which is reported the same way as a blank
        // endpoint.
        val builder = try { Request.Builder().url(endpoint) } catch (_: Exception) {
            return Result.Err("no address") }
        val httpRequest = try {
            builder.header("Content-Type", "application/json")
                .apply {
                    if (key.isNotBlank()) header("Authorization", "Bearer $key")
                    if (provider == CloudProvider.OPENROUTER) {
                        header("HTTP-Referer", "https://app.example/home")
                        header("X-Title", "Flora")
                    }
                }
                .post(body.toString().toRequestBody(jsonType))
                .build()
        } catch (_: Exception) { return Result.Err("bad request") }

        // When begin refuses, the request's own terminal reason is used if it has one, otherwise
        // "cancelled".
        if (!request.begin(provider.id)) {
            return Result.Err(request.terminalError() ?: "cancelled")
        }
        // newBuilder shares the base client's pool but overrides timeouts. callTimeout bounds the
        // whole exchange to the budget still left on the request.
        val call = http.newBuilder()
            .readTimeout(if (mode == ResponseMode.THINKING) 60 else 30, TimeUnit.SECONDS)
            .callTimeout(request.remainingMs(), TimeUnit.MILLISECONDS)
            .build()
            .newCall(httpRequest)
        // Attaching lets the ProviderRequest cancel this call. A refusal means the request ended
        // between begin and attach.
        if (!request.attach(call)) {
            return Result.Err(request.terminalError() ?: "cancelled")
        }
        return try {
            call.execute().use { response ->
                request.terminalError()?.let { return@use Result.Err(it) }
                if (!response.isSuccessful) return@use Result.Err("HTTP ${response.code}")
                val responseBody = response.body
                    ?: return@use Result.Err("no body")
                // contentLength is -1 when the length is unknown, so source().request(MAX + 1)
                // also buffers ahead. If it returns true, the body has more than 1 MiB and is
                // rejected without being read into a string.
                if (responseBody.contentLength() > MAX_RESPONSE_BYTES ||
                    responseBody.source().request(MAX_RESPONSE_BYTES + 1)) {
                    return@use Result.Err(request.terminalError() ?: "response too large")
                }
                val raw = responseBody.string()
                request.terminalError()?.let { cancellation ->
                    return@use Result.Err(cancellation)
                }
                // This is recorded only after the full body is read and no cancellation was seen,
                // and before parsing.
                request.record("body_received", provider.id)
                parseContent(raw)
            }
        } catch (e: Exception) {
            // A terminal reason takes priority over the exception. Otherwise the exception's
            // simple class name becomes the message, and a blank name (an anonymous class) becomes
            // "network error".
            Result.Err(request.terminalError() ?:
                e.javaClass.simpleName.ifBlank { "network error" })
        } finally {
            // These run on every exit after attach, including early returns and exceptions, so
            // each attached call is detached and recorded as complete.
            request.detach(call)
            request.record("complete", provider.id)
        }
    }
}
