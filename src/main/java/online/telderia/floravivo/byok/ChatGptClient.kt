/*
 * Streams text replies and lists models from the ChatGPT backend using OAuth tokens held in a
 * ChatGptTokenStore. complete checks its inputs, gets tokens through sessionTokens (refreshing
 * them when needed), sends through send, refreshes once and resends on HTTP 401, and on HTTP 400
 * sends once more without reasoning. listModels follows the same 401 path for the catalog, and
 * checkSession rejects the result if the stored account or session revision changes partway
 * through. Where both locks are held, SIGN_IN_LOCK is taken first and STORAGE_LOCK inside it. send
 * builds the body with buildBody, runs the call without redirects inside the ProviderRequest's
 * remaining time, and folds the SSE lines into text and usage.
 */
package online.telderia.floravivo.byok

import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * BYOK via the ChatGPT plan (OAuth) — streams a reply from the ChatGPT Codex Responses
 * endpoint.
 *
 * It is a separate path from the API-key [ChatCompletionsClient] because the headers
 * (account id + `originator`), request body (`input`/`instructions`, not `messages`) and
 * the SSE response all differ. Text-only replies (no tools).
 */
class ChatGptClient(
    private val store: ChatGptTokenStore,
    private val auth: ChatGptAuth = ChatGptAuth(),
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build(),
    private val now: () -> Long = System::currentTimeMillis,
    private val endpoint: String = ENDPOINT,
) {
    /** Lists the models offered to the signed-in ChatGPT account. */
    fun listModels(): Result<List<ModelCatalog.Model>> = runCatching {
        // The revision is captured before any network work; checkSession compares against it, so a
        // sign-out or new sign-in during the call ends in "sign in changed" instead of a catalog
        // for another session.
        val startedAt = synchronized(ChatGptTokenStore.STORAGE_LOCK) { store.sessionRevision() }
        // Null when nothing decodes from the store or a needed refresh yields no tokens.
        var tok = currentTokens() ?: throw IOException("sign in")
        val accountId = tok.accountId
        // Passes only if the revision is unchanged and the stored tokens still decode to the same
        // account id; both are read under STORAGE_LOCK so they come from one snapshot.
        fun checkSession() {
            synchronized(ChatGptTokenStore.STORAGE_LOCK) {
                if (store.sessionRevision() == startedAt &&
                    ChatGptAuth.Tokens.decode(store.load())?.accountId == accountId) return
            }
            throw IOException("sign in changed")
        }
        // Makes one GET to MODELS_ENDPOINT; a non-2xx reply throws IOException("HTTP <code>"),
        // whose exact text the 401 branch below matches.
        fun catalog(t: ChatGptAuth.Tokens): List<ModelCatalog.Model> {
            if (!headerSafe(t)) throw IOException("sign in")
            val req = Request.Builder().url(MODELS_ENDPOINT)
                .header("Authorization", "Bearer ${t.access}")
                .header("ChatGPT-Account-ID", t.accountId)
                .header("originator", ORIGINATOR)
                .header("User-Agent", USER_AGENT)
                .get().build()
            // Redirects are not followed, so a 3xx reply is not successful and fails as "HTTP
            // 3xx"; the 25-second call timeout bounds the whole exchange.
            val redirectFree = http.newBuilder().followRedirects(false).followSslRedirects(false)
                .callTimeout(25, TimeUnit.SECONDS)
                .build()
            redirectFree.newCall(req).execute().use { r ->
                if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
                val bytes = r.body?.source() ?: throw IOException("bad catalog")
                // Rejects a body whose declared length exceeds the limit, or where request(MAX +
                // 1) succeeds, meaning more than MAX bytes are available. With a 1000-byte limit,
                // a 1001-byte body makes request(1001) true and is refused, while a 1000-byte body
                // leaves it false. An unknown length (-1) passes the first test and is caught by
                // the second.
                if ((r.body?.contentLength() ?: 0L) > ModelCatalog.MAX_CATALOG_BYTES ||
                    bytes.request(ModelCatalog.MAX_CATALOG_BYTES + 1)) throw IOException("catalog too large")
                // Reads the bytes already buffered by the size check, at most MAX_CATALOG_BYTES.
                return ModelCatalog.parseChatGpt(bytes.readUtf8())
            }
        }
        // Checked before the first request so tokens from a session that has already changed are
        // never sent.
        checkSession()
        // On HTTP 401, use a token another caller already stored, or refresh once, then retry.
        val models = try { catalog(tok) }
        catch (e: IOException) {
            // Only the exact "HTTP 401" message leads to a refresh; any other failure is rethrown
            // and becomes a failed Result through runCatching.
            if (e.message != "HTTP 401") throw e
            // If the stored access token is the one that just got 401, or nothing decodes, it is
            // refreshed; otherwise another caller already stored newer tokens and they are used as
            // they are. A null result means "sign in".
            tok = synchronized(SIGN_IN_LOCK) {
                checkSession()
                val currentSeen = ChatGptAuth.Tokens.decode(store.load())
                if (currentSeen == null || currentSeen.access == tok.access) refreshed(tok)
                else currentSeen
            } ?: throw IOException("sign in")
            // Checked again after leaving SIGN_IN_LOCK, since the session can change before the
            // retry goes out.
            checkSession()
            catalog(tok)
        }
        // A catalog fetched while the session changed is thrown away here.
        checkSession()
        models
    }

    fun complete(
        model: String,
        messages: List<ChatCompletionsClient.Msg>,
        mode: ResponseMode = ResponseMode.QUICK,
        request: ProviderRequest = ProviderRequest(ProviderRequest.budget(mode)),
    ): ChatCompletionsClient.Result {
        // A terminal error from request takes precedence over any HTTP result; it is checked again
        // after each blocking step below.
        request.terminalError()?.let { return ChatCompletionsClient.Result.Err(it) }
        if (model.isBlank()) return ChatCompletionsClient.Result.Err("no model")
        if (messages.isEmpty()) return ChatCompletionsClient.Result.Err("no messages")
        // sessionTokens returns the tokens together with the revision read alongside them; that
        // revision is later used to notice a changed session.
        val session = request.authWait("chatgpt") { sessionTokens() }
        request.terminalError()?.let { return ChatCompletionsClient.Result.Err(it) }
        val (startTok, startRevision) = session ?: return ChatCompletionsClient.Result.Err("signed out")
        val expectedAccount = startTok.accountId
        var tok = startTok
        // Try with reasoning first; fall back without it only on HTTP 400. Any other
        // failure returns as-is.
        var r = send(tok, model, messages, reasoning = true, mode, request)
        request.terminalError()?.let { return ChatCompletionsClient.Result.Err(it) }
        // A 401 triggers at most one refresh and one resend.
        if (isUnauthorized(r)) {
            request.record("retry_auth", "chatgpt")
            // Single-flight: re-check the session and refresh at most once under SIGN_IN_LOCK.
            var sessionChanged = false
            // The block has three outcomes: a changed revision or account sets sessionChanged and
            // ends in "sign in changed", null without that flag ends in "signed out", and new
            // tokens lead to a resend.
            val refreshedTok = request.authWait("chatgpt") {
                synchronized(SIGN_IN_LOCK) {
                    // Skips the refresh when request has already failed or ended.
                    if (request.terminalError() != null) return@synchronized null
                    val stillSame = synchronized(ChatGptTokenStore.STORAGE_LOCK) {
                        val current = ChatGptAuth.Tokens.decode(store.load())
                        if (store.sessionRevision() != startRevision ||
                            current?.accountId != expectedAccount) {
                            sessionChanged = true; null
                        } else current
                    }
                    // No refresh is attempted for a session other than the one the request started
                    // with.
                    if (sessionChanged) return@synchronized null
                    (if (stillSame == null || stillSame.access == tok.access)
                        refreshed(tok) else stillSame)?.also {
                        // Tokens stored by another caller, or just refreshed, must still belong to
                        // the starting account.
                        if (it.accountId != expectedAccount) {
                            sessionChanged = true
                            return@synchronized null
                        }
                    }
                }
            }
            request.terminalError()?.let { return ChatCompletionsClient.Result.Err(it) }
            if (sessionChanged) return ChatCompletionsClient.Result.Err("sign in changed")
            tok = refreshedTok ?: return ChatCompletionsClient.Result.Err("signed out")
            r = send(tok, model, messages, reasoning = true, mode, request)
        }
        request.terminalError()?.let { return ChatCompletionsClient.Result.Err(it) }
        // A 400 from either the first send or the post-401 resend gets one further send without
        // reasoning, and that result is returned unchanged. Example: 401, refresh, then 400 leads
        // to a third send.
        if (r is ChatCompletionsClient.Result.Err && r.message == "HTTP 400") {
            request.record("retry_compatibility", "chatgpt")
            return send(tok, model, messages, reasoning = false, mode, request)
        }
        return r
    }

    /** Current tokens, refreshed first when they need it. */
    internal fun currentTokens(): ChatGptAuth.Tokens? = sessionTokens()?.first

    /**
     * Raw tokens and revision are loaded together under STORAGE_LOCK; the outer SIGN_IN_LOCK keeps
     * two callers from refreshing the same token at the same time. Returns null when nothing
     * decodes or a needed refresh yields null.
     */
    private fun sessionTokens(): Pair<ChatGptAuth.Tokens, Long>? {
        synchronized(SIGN_IN_LOCK) {
            val (raw, revision) = synchronized(ChatGptTokenStore.STORAGE_LOCK) {
                store.load() to store.sessionRevision()
            }
            var t = ChatGptAuth.Tokens.decode(raw) ?: return null
            if (t.needsRefresh(now())) t = refreshed(t) ?: return null
            return t to revision
        }
    }

    /** Tokens are usable only if both header values are valid. */
    private fun headerSafe(t: ChatGptAuth.Tokens): Boolean =
        CredentialHeader.valid(t.access) && CredentialHeader.printable(t.accountId)

    private fun isUnauthorized(result: ChatCompletionsClient.Result): Boolean =
        result is ChatCompletionsClient.Result.Err && result.message == "HTTP 401"

    /**
     * On success the new tokens are returned only if replaceIfCurrent reports the swap from the
     * old encoding; otherwise null. A "signed out" failure replaces the stored tokens with an
     * empty string and returns null. Example for the last branch: with accessExpMs 1000, the old
     * tokens come back at now 900 but not at now 1000.
     */
    private fun refreshed(t: ChatGptAuth.Tokens): ChatGptAuth.Tokens? {
        val result = auth.refresh(t)
        result.getOrNull()?.let { return if (store.replaceIfCurrent(t.encode(), it.encode())) it else null }
        if (result.exceptionOrNull()?.message == "signed out") {
            store.replaceIfCurrent(t.encode(), "")
            return null
        }
        // The refresh failed otherwise: keep the old tokens only while they are still the
        // stored ones and their access token has not expired.
        return synchronized(ChatGptTokenStore.STORAGE_LOCK) {
            t.takeIf { store.load() == t.encode() && t.accessExpMs > now() }
        }
    }

    private fun send(
        t: ChatGptAuth.Tokens,
        model: String,
        messages: List<ChatCompletionsClient.Msg>,
        reasoning: Boolean,
        mode: ResponseMode,
        request: ProviderRequest,
    ): ChatCompletionsClient.Result {
        // Tokens with invalid header values fail here, before any request is built.
        if (!headerSafe(t)) return ChatCompletionsClient.Result.Err("signed out")
        // A failure building the body maps to "bad request"; a failure building the Request, such
        // as an invalid endpoint URL, maps to "no address".
        val body = try { buildBody(model, messages, reasoning, mode) } catch (_: Exception) {
            return ChatCompletionsClient.Result.Err("bad request")
        }
        val req = try {
            Request.Builder().url(endpoint)
                .header("Authorization", "Bearer ${t.access}")
                .header("ChatGPT-Account-ID", t.accountId)
                .header("originator", ORIGINATOR)
                .header("User-Agent", USER_AGENT)
                .header("Accept", "text/event-stream")
                .header("session-id", UUID.randomUUID().toString())
                .post(body.toString().toRequestBody(jsonType)).build()
        } catch (_: Exception) { return ChatCompletionsClient.Result.Err("no address") }
        // begin must succeed before the call is made; if it does not, the terminal error or
        // "cancelled" is returned.
        if (!request.begin("chatgpt")) {
            return ChatCompletionsClient.Result.Err(request.terminalError() ?: "cancelled")
        }
        // The call timeout is whatever time the request has left, and a 3xx reply comes back as
        // "HTTP 3xx" because redirects are not followed.
        val call = http.newBuilder().followRedirects(false).followSslRedirects(false)
            .callTimeout(request.remainingMs(), TimeUnit.MILLISECONDS)
            .build().newCall(req)
        // Once attach succeeds, the finally block runs detach on every path, including early
        // returns.
        if (!request.attach(call)) {
            return ChatCompletionsClient.Result.Err(request.terminalError() ?: "cancelled")
        }
        return try {
            call.execute().use { resp ->
                request.terminalError()?.let {
                    return ChatCompletionsClient.Result.Err(it)
                }
                if (!resp.isSuccessful) return ChatCompletionsClient.Result.Err("HTTP ${resp.code}")
                val responseBody = resp.body ?: return ChatCompletionsClient.Result.Err("no body")
                // Lines caps each SSE line and the whole stream in bytes; a BoundedRead.TooLarge
                // raised while reading becomes "response too large".
                val lines = BoundedRead.Lines(
                    responseBody.source(), MAX_SSE_LINE_BYTES, MAX_STREAM_BYTES,
                )
                // Accumulate `response.output_text.delta` until `response.completed`.
                val acc = StringBuilder()
                // Set only from the response.completed event; it stays null if that event has no
                // usage.
                var usage: ChatCompletionsClient.Usage? = null
                var sawCompleted = false
                var firstText = true
                while (true) {
                    request.terminalError()?.let {
                        return ChatCompletionsClient.Result.Err(it)
                    }
                    // Null marks the end of the stream; leaving the loop here without a completed
                    // event gives "incomplete reply".
                    val line = lines.next() ?: break
                    // Event names, comments and blank lines are skipped, and so is data that is
                    // not valid JSON.
                    if (!line.startsWith("data:")) continue
                    val data = line.removePrefix("data:").trim()
                    if (data.isEmpty() || data == "[DONE]") continue
                    val j = try { JSONObject(data) } catch (_: Exception) { continue }
                    when (j.optString("type")) {
                        "response.output_text.delta" -> {
                            val delta = j.optString("delta")
                            // first_text is recorded once, at the first non-empty delta.
                            if (firstText && delta.isNotEmpty()) {
                                request.record("first_text", "chatgpt"); firstText = false
                            }
                            // The subtraction keeps the comparison free of overflow. Example: with
                            // 262,000 of the 262,144 allowed chars used, a 200-char delta fails
                            // because 200 > 144.
                            if (delta.length > MAX_REPLY_CHARS - acc.length)
                                return ChatCompletionsClient.Result.Err(
                                    request.terminalError() ?: "response too large",
                                )
                            acc.append(delta)
                        }
                        "response.completed" -> { usage = usageOf(j.optJSONObject("response")); sawCompleted = true; break }
                        "response.incomplete" -> {
                            // A content_filter reason gives "blocked"; any other or missing reason
                            // gives "incomplete reply".
                            val why = j.optJSONObject("response")?.optJSONObject("incomplete_details")?.optString("reason")
                            return ChatCompletionsClient.Result.Err(when (why) { "content_filter" -> "blocked"; else -> "incomplete reply" })
                        }
                        "response.failed", "error" -> return ChatCompletionsClient.Result.Err("provider error")
                    }
                }
                // A stream that ends before response.completed is truncated; partial text is
                // never returned as a completed reply.
                request.terminalError()?.let {
                    return ChatCompletionsClient.Result.Err(it)
                }
                if (!sawCompleted) return ChatCompletionsClient.Result.Err("incomplete reply")
                // A reply made only of whitespace trims to empty and is reported as "empty reply".
                val text = acc.toString().trim()
                if (text.isEmpty()) return ChatCompletionsClient.Result.Err("empty reply")
                ChatCompletionsClient.Result.Ok(text).also { it.usage = usage }
            }
        } catch (_: BoundedRead.TooLarge) {
            // Caught before the general Exception so size overruns keep their own message.
            ChatCompletionsClient.Result.Err(request.terminalError() ?: "response too large")
        } catch (e: Exception) {
            // The message is the exception's simple class name, for example
            // "SocketTimeoutException"; a blank name, as with anonymous classes, gives "network
            // error".
            ChatCompletionsClient.Result.Err(
                request.terminalError() ?: e.javaClass.simpleName.ifBlank { "network error" },
            )
        } finally {
            request.detach(call)
            // "complete" is recorded once per send that reached this try, whatever the outcome.
            request.record("complete", "chatgpt")
        }
    }

    /**
     * Returns null when the response has no usage object; missing counts read as 0, including
     * cached_tokens.
     */
    private fun usageOf(resp: JSONObject?): ChatCompletionsClient.Usage? {
        val u = resp?.optJSONObject("usage") ?: return null
        val details = u.optJSONObject("input_tokens_details")
        return ChatCompletionsClient.Usage(
            u.optInt("input_tokens"), u.optInt("output_tokens"), details?.optInt("cached_tokens") ?: 0,
        )
    }

    companion object {
        const val ENDPOINT = "https://chatgpt.com/backend-api/codex/responses"
        const val MODELS_ENDPOINT = "https://chatgpt.com/backend-api/codex/models?client_version=0.159.0"
        const val INCOMPLETE = "incomplete reply"
        const val ORIGINATOR = "flora_vivo"
        const val USER_AGENT = "flora-vivo (Android)"
        /** Serializes token refreshes so a refresh token is spent at most once at a time. */
        private val SIGN_IN_LOCK = Any()
        private val jsonType = "application/json; charset=utf-8".toMediaType()
        /**
         * Counts chars of accumulated text, while the two limits below count bytes read from the
         * stream.
         */
        const val MAX_REPLY_CHARS = 256 * 1024
        const val MAX_SSE_LINE_BYTES = 2L * 1024 * 1024
        const val MAX_STREAM_BYTES = 16L * 1024 * 1024

        /** Builds a Responses-style body: system messages are joined into the top-level
         *  `instructions`, the rest of the conversation goes into `input`. The empty tools
         *  array with auto choice keeps this path text-only; the reply is streamed and not
         *  stored, and `include` is left empty. */
        fun buildBody(
            model: String,
            messages: List<ChatCompletionsClient.Msg>,
            reasoning: Boolean = true,
            mode: ResponseMode = ResponseMode.QUICK,
        ): JSONObject {
            // System texts are joined with a blank line, so "A" and "B" give "A\n\nB"; with no
            // system text, or only blank text, the default instruction is used.
            val instructions = messages.filter { it.role == "system" }
                .joinToString("\n\n") { it.text }.ifBlank { "You are a helpful assistant." }
            val input = JSONArray()
            for (m in messages) {
                // Every role other than system and assistant is sent as user.
                if (m.role == "system") continue
                val assistant = m.role == "assistant"
                // Assistant history is sent as output_text. User text and an optional image
                // form one input message.
                val content = JSONArray().put(
                    JSONObject()
                        .put("type", if (assistant) "output_text" else "input_text")
                        .put("text", m.text),
                )
                // Images are attached only to non-assistant messages with non-blank base64, and
                // are always labelled image/jpeg.
                if (!assistant && !m.imageB64.isNullOrBlank()) content.put(JSONObject()
                    .put("type", "input_image")
                    .put("image_url", "data:image/jpeg;base64,${m.imageB64}")
                    .put("detail", "auto"))
                input.put(JSONObject()
                    .put("type", "message")
                    .put("role", if (assistant) "assistant" else "user")
                    .put("content", content))
            }
            // With reasoning set to false, the reasoning key is left out, which is the body the
            // HTTP 400 retry in complete sends.
            return JSONObject()
                .put("model", model)
                .put("instructions", instructions)
                .put("input", input)
                .put("tools", JSONArray())
                .put("tool_choice", "auto")
                .put("parallel_tool_calls", false)
                .put("store", false)
                .put("stream", true)
                .put("include", JSONArray())
                .apply {
                    // Reasoning effort follows the response mode; omitted when reasoning is off.
                    if (reasoning) put("reasoning", JSONObject().put("effort", mode.effort))
                }
        }
    }
}
