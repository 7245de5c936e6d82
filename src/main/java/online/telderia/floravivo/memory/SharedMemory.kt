/*
 * Keeps an OAuth-style connection to one user-chosen HTTPS server in encrypted preferences and
 * uses it to run a text search through one JSON-RPC tool call. connect registers a public client,
 * sends the browser to the authorize endpoint with a PKCE challenge, waits for the redirect on a
 * one-shot loopback socket, and exchanges the code for tokens. recall refreshes the access token
 * when it is near expiry and then posts a search_memory call. Two counters, epoch and searchEpoch,
 * are read before work starts and checked again before each request and before results are used.
 * Changing the issuer, cancelling, disconnecting or disabling therefore cancels in-flight calls
 * and makes late replies fail.
 */
package online.telderia.floravivo.memory

import android.content.Context
import android.net.Uri
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import online.telderia.floravivo.Clocks
import online.telderia.floravivo.HubGate
import online.telderia.floravivo.byok.HubUrlGuard
import org.json.JSONArray
import org.json.JSONObject

/** Opt-in, read-only recall from a shared-memory server. The server is
 *  authorized directly through PKCE and the `resource` parameter. */
class SharedMemory(
    context: Context,
    private val http: OkHttpClient = newHttp(),
) {
    private val app = context.applicationContext
    /**
     * The store is opened on first use, so a Keystore or file failure surfaces at the first read
     * or write; the getters below wrap that access in runCatching, so such a failure reads as
     * disabled or empty.
     */
    private val prefs by lazy {
        val key = MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            app,
            "flora_shared_memory_secure",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }
    /**
     * Lets only one recall at a time read the stored tokens and possibly refresh them.
     */
    private val tokenLock = Mutex()
    /**
     * Every HTTP call registered by call() until release(); setIssuer, cancelConnect and
     * disconnect cancel all of them.
     */
    private val activeCalls = CopyOnWriteArraySet<Call>()
    /**
     * The subset of calls tied to a searchEpoch, cancelled when enabled is set to false.
     */
    private val searchCalls = CopyOnWriteArraySet<Call>()
    /**
     * The loopback listener of the connect in progress; connectCurrent compares identity with it,
     * so closing and clearing it ends that connect's wait loop.
     */
    @Volatile private var callback: ServerSocket? = null
    /**
     * Bumped by connect, setIssuer, cancelConnect and disconnect; work captured under an older
     * value is refused in call() and its tokens are refused in saveTokens().
     */
    @Volatile private var epoch = 0L
    /**
     * Bumped only by the enabled setter, so turning search off or on invalidates a recall already
     * running without touching a connect.
     */
    @Volatile private var searchEpoch = 0L

    private fun hubOpen() = HubGate.open(app)
    /**
     * The setter bumps searchEpoch under the same lock call() takes, so no search can register a
     * call afterwards; turning off cancels registered searches even if the commit throws.
     */
    var enabled: Boolean
        get() = hubOpen() && runCatching { prefs.getBoolean("enabled", false) }.getOrDefault(false)
        set(v) { if (!hubOpen()) return; try { synchronized(this) { searchEpoch++; check(prefs.edit().putBoolean("enabled", v).commit()) } } finally { if (!v) searchCalls.forEach { it.cancel() } } }
    /**
     * Needs a non-empty canonical issuer and a non-blank stored refresh token; the access-token
     * expiry is not considered here.
     */
    fun connected() = hubOpen() && issuer.isNotEmpty() && runCatching { !prefs.getString("refresh", "").isNullOrBlank() }.getOrDefault(false)
    /**
     * The stored value is re-canonicalized on each read, so a value that no longer passes
     * canonicalIssuer reads as an empty string.
     */
    var issuer: String
        get() = runCatching { canonicalIssuer(prefs.getString("issuer", "").orEmpty()) }.getOrNull().orEmpty()
        private set(value) { check(prefs.edit().putString("issuer", value).commit()) }
    /**
     * Returns false for a rejected address or a failed commit. The same canonical issuer returns
     * true and keeps the tokens. A different one cancels any connect and calls, then wipes every
     * stored value, including tokens and the enabled flag, keeping only the new issuer.
     */
    @Synchronized fun setIssuer(raw: String): Boolean {
        val clean = canonicalIssuer(raw) ?: return false
        if (clean == issuer) return true
        epoch++
        callback?.close(); callback = null
        activeCalls.forEach { it.cancel() }
        return runCatching { check(prefs.edit().clear().putString("issuer", clean).commit()); true }.getOrDefault(false)
    }
    private fun issuerOrFail() = issuer.ifEmpty { throw IllegalStateException("Type the shared-memory server address first.") }
    @Synchronized fun cancelConnect() {
        epoch++
        callback?.close(); callback = null
        activeCalls.forEach { it.cancel() }
    }
    /**
     * Same cancellation as cancelConnect, plus it clears tokens, client id and the enabled flag
     * while keeping the issuer.
     */
    @Synchronized fun disconnect() { epoch++; callback?.close(); callback = null; activeCalls.forEach { it.cancel() }; val saved = issuer; check(prefs.edit().clear().apply { if (saved.isNotEmpty()) putString("issuer", saved) }.commit()) }

    /**
     * The epoch check and the registration happen in one synchronized block. A concurrent cancel
     * either runs first and makes this throw, or runs later and finds the call in the sets to
     * cancel it.
     */
    private fun call(path: String, body: RequestBody, bearer: String?, epoch: Long, searchEpoch: Long? = null): Call {
        val request = Request.Builder().url("${issuerOrFail()}$path").post(body).apply { if (bearer != null) header("Authorization", "Bearer $bearer") }.build()
        val pending = http.newCall(request)
        synchronized(this) {
            if (this.epoch != epoch) throw IllegalStateException("Shared memory search was cancelled.")
            if (searchEpoch != null && this.searchEpoch != searchEpoch) throw IllegalStateException("Shared memory search was cancelled.")
            if (searchEpoch != null) searchCalls += pending
            activeCalls += pending
        }
        return pending
    }
    private fun release(call: Call) { activeCalls -= call; searchCalls -= call }
    /**
     * Any non-2xx status fails, and 401 is mapped to a reconnect message. A declared length over
     * 100000 bytes is refused; an unknown length is reported as -1 and passes this check.
     */
    private fun reply(response: Response): JSONObject {
        if (!response.isSuccessful) throw IllegalStateException(if (response.code == 401) "Please reconnect shared memories." else "Shared memories are unavailable. Try again later.")
        val body = response.body ?: throw IllegalArgumentException("The shared-memory reply was empty.")
        if (body.contentLength() > 100_000) throw IllegalStateException("The shared-memory reply was too large.")
        return body.byteStream().use { readMemoryReply(it) }.let(::JSONObject)
    }
    /**
     * Blocking form used by connect; release in finally keeps finished calls out of the sets on
     * success and failure alike.
     */
    private fun request(path: String, body: RequestBody, epoch: Long) =
        call(path, body, null, epoch).let { pending -> try { pending.execute().use { reply(it) } } finally { release(pending) } }

    /**
     * Suspending form used by recall. Only a token refresh passes saveReceivedToken, which runs
     * inside the reply handler right after parsing; its presence is what sets
     * finishReceivedAfterCancellation.
     */
    private suspend fun requestAsync(
        path: String,
        body: RequestBody,
        bearer: String?,
        epoch: Long,
        saveReceivedToken: ((JSONObject) -> Unit)? = null,
        searchEpoch: Long? = null,
    ): JSONObject {
        val pending = call(path, body, bearer, epoch, searchEpoch)
        val allowReply = saveReceivedToken != null
        try {
            return pending.awaitMemoryReply(finishReceivedAfterCancellation = allowReply) { reply(it).also { json -> saveReceivedToken?.invoke(json) } }
        } finally { release(pending) }
    }

    private fun json(o: JSONObject) = o.toString().toRequestBody("application/json".toMediaType())

    /**
     * 32 random bytes encode to 43 URL-safe characters without padding, which is within the length
     * PKCE allows for a verifier; the same helper supplies the state value.
     */
    private fun random(): String { val b = ByteArray(32); SecureRandom().nextBytes(b); return Base64.getUrlEncoder().withoutPadding().encodeToString(b) }

    private fun token(form: FormBody, epoch: Long) = request("/token", form, epoch)

    /**
     * Rejects tokens if the epoch moved after the request began. A missing scope becomes "", which
     * splits to [""] and fails the memory:read check. The lifetime is clamped to 1–3600 s, so
     * expires_in 7200 is stored as now plus 3600 s, 0 as now plus 1 s, and a missing value as 3600
     * s.
     */
    @Synchronized
    private fun saveTokens(o: JSONObject, client: String, epoch: Long, connecting: Boolean = false) {
        check(this.epoch == epoch) { "Connection was cancelled." }
        val access = o.getString("access_token"); val refresh = o.getString("refresh_token")
        check(access.isNotBlank() && refresh.isNotBlank() && o.optString("scope").split(' ').contains("memory:read"))
        val edit = prefs.edit()
        if (connecting) edit.putBoolean("enabled", true)
        check(edit
            .putString("access", access)
            .putString("refresh", refresh)
            .putString("client", client)
            .putLong("expires", System.currentTimeMillis() + 1_000L * o.optLong("expires_in", 3_600L).coerceIn(1L, 3_600L)).commit()) { "Could not save this connection securely." }
    }

    /** Authorizes in the browser, receives the callback on a loopback listener,
     *  and binds the server token to this issuer through `resource`. */
    fun connect(openBrowser: (String, () -> Boolean) -> Unit) {
        // Blocks the caller for network calls and up to three minutes of waiting for the browser
        // redirect.
        if (!hubOpen()) throw IllegalStateException("Shared memories need a paired hub.")
        val issuer = issuerOrFail()
        // Bumping the epoch first invalidates any older connect, because its connectCurrent checks
        // start failing.
        val issuerEpoch = synchronized(this) { ++epoch }
        val listener = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        // A cancel that lands between the bump and the publish leaves the epoch changed, so the
        // new listener is closed instead of being published.
        synchronized(this) { if (epoch != issuerEpoch) { listener.close(); throw IllegalStateException("Connection was cancelled.") }; callback = listener }
        listener.soTimeout = 180_000
        val redirectUri = "http://127.0.0.1:${listener.localPort}/callback"
        val verifier = random(); val state = random()
        // S256 challenge: the unpadded base64url form of the SHA-256 of the ASCII verifier.
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        try {
            // Registers a client with no secret whose only redirect URI carries this listener's
            // port, so the code exchange must repeat that exact URI.
            val client = request("/register", json(JSONObject()
                .put("client_name", "Flora on my phone (read-only)")
                .put("redirect_uris", JSONArray().put(redirectUri))
                .put("token_endpoint_auth_method", "none")), issuerEpoch)
            if (!connectCurrent(issuerEpoch, listener)) throw IllegalStateException("Connection was cancelled.")
            val clientId = client.getString("client_id")
            val authorizeUrl = Uri.parse("$issuer/authorize").buildUpon()
                .appendQueryParameter("client_id", clientId).appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("response_type", "code").appendQueryParameter("scope", "memory:read offline_access")
                .appendQueryParameter("resource", issuer).appendQueryParameter("state", state)
                .appendQueryParameter("code_challenge", challenge).appendQueryParameter("code_challenge_method", "S256").build().toString()
            if (!connectCurrent(issuerEpoch, listener)) throw IllegalStateException("Connection was cancelled.")
            // The browser opener gets a check it can poll to learn whether this attempt is still
            // current.
            openBrowser(authorizeUrl) { connectCurrent(issuerEpoch, listener) }
            val deadline = Clocks.elapsed() + 180_000; var code: String? = null; var denied = false
            while (code == null && !denied && connectCurrent(issuerEpoch, listener) && Clocks.elapsed() < deadline) {
                // Each accept waits only for the time left, at least 1 ms, because a timeout of 0
                // would mean waiting forever.
                listener.soTimeout = (deadline - Clocks.elapsed()).coerceAtLeast(1L).toInt()
                // A timeout, or a close caused by a cancel, goes back to the loop condition, which
                // then stops on the deadline or on connectCurrent.
                val socket = try { listener.accept() } catch (_: Exception) { continue }
                try {
                    socket.use {
                        it.soTimeout = 2_000
                        val callbackInput = it.getInputStream(); val line = readMemoryCallbackLine(callbackInput)
                        val target = line.split(' ').getOrNull(1).orEmpty(); val uri = Uri.parse("http://127.0.0.1$target")
                        // A stray request, a wrong state or a different iss gets a 400 and the
                        // loop keeps waiting. An error counts as a denial only on an otherwise
                        // valid redirect.
                        val valid = line.startsWith("GET /callback?") && uri.path == "/callback" && uri.getQueryParameter("state") == state && uri.getQueryParameter("iss") == issuer
                        denied = valid && uri.getQueryParameter("error") != null
                        // A code outside the allowed characters or longer than 512 stays null, so
                        // the request is answered with 400 and waiting goes on.
                        if (valid && !denied) code = uri.getQueryParameter("code")?.takeIf { c -> c.matches(Regex("[A-Za-z0-9._~-]{1,512}")) }
                        val body = (if (code != null) "Return to Flora to finish connecting." else "No connection was accepted. Return to Flora.").toByteArray(Charsets.UTF_8)
                        it.getOutputStream().write(("HTTP/1.1 ${if (code != null) "200 OK" else "400 Bad Request"}\r\nContent-Type: text/plain; charset=utf-8\r\nCache-Control: no-store\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.UTF_8) + body)
                    }
                } catch (e: CancellationException) { throw e } catch (_: Exception) {}
            }
            if (denied) throw IllegalStateException("Connection was not approved.")
            if (!connectCurrent(issuerEpoch, listener)) throw IllegalStateException("Connection was cancelled.")
            // Reaching here with no code means the deadline passed without a usable redirect.
            val form = FormBody.Builder().add("grant_type", "authorization_code").add("code", code ?: throw IllegalStateException("Connection timed out. Start again in Flora."))
                .add("client_id", clientId).add("redirect_uri", redirectUri).add("code_verifier", verifier)
                .add("resource", issuer).build()
            saveTokens(token(form, issuerEpoch), clientId, issuerEpoch, connecting = true)
        } finally { listener.close(); if (callback === listener) callback = null }
    }

    /**
     * All three must hold: the epoch is unchanged, this listener is still the published callback,
     * and it has not been closed.
     */
    private fun connectCurrent(epoch: Long, listener: ServerSocket): Boolean =
        this.epoch == epoch && callback === listener && !listener.isClosed

    /** A fresh, resource-bound token and one minimal JSON-RPC tool call. */
    suspend fun recall(query: String): String = tokenLock.withLock {
        // Returns "" when search is off or not connected, and throws on a lost race with
        // cancellation.
        coroutineContext.ensureActive()
        // Both counters are read together under the lock, so they describe the same moment.
        val (requestEpoch, requestSearchEpoch) = synchronized(this) { epoch to searchEpoch }
        if (!(enabled && connected())) return@withLock ""
        val issuer = issuerOrFail()
        // Refreshes when the token expires within 60 s; for example, a token expiring 30 s from
        // now is refreshed first, while one with 2 minutes left is used as is. The refreshed JSON
        // is saved by saveTokens and otherwise discarded.
        if (prefs.getLong("expires", 0L) <= System.currentTimeMillis() + 60_000) {
            val client = prefs.getString("client", "")!!; val refresh = prefs.getString("refresh", "")!!
            val form = FormBody.Builder().add("grant_type", "refresh_token")
                .add("client_id", client).add("refresh_token", refresh).add("resource", issuer).build()
            requestAsync("/token", form, null, requestEpoch, saveReceivedToken = { saveTokens(it, client, requestEpoch) })
        }
        coroutineContext.ensureActive()
        // Rechecked after the refresh because disconnect, an issuer change or disabling may have
        // happened while it was in flight.
        if (epoch != requestEpoch || searchEpoch != requestSearchEpoch || !enabled) throw IllegalStateException("Shared memory search was cancelled.")
        val payload = JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", "tools/call")
            .put("params", JSONObject().put("name", "search_memory").put("arguments", JSONObject().put("query", query.take(500)).put("limit", 5)))
        // The access token is read after any refresh, so a token that was just saved is the one
        // sent.
        val out = requestAsync("", json(payload), prefs.getString("access", "")!!, requestEpoch, searchEpoch = requestSearchEpoch)
        check(!out.has("error")) { "Shared memories could not be searched." }
        val result = out.getJSONObject("result")
        check(!result.optBoolean("isError")) { "Shared memories could not be searched." }
        // Checked once more so results from a search that was cancelled mid-call are not returned.
        if (epoch != requestEpoch || searchEpoch != requestSearchEpoch || !enabled) throw IllegalStateException("Shared memory search was cancelled.")
        // Only items of type text are kept, joined by newlines and cut to 8000 characters; a
        // missing content array yields "".
        val content = result.optJSONArray("content") ?: return@withLock ""
        (0 until content.length()).mapNotNull { i ->
            content.optJSONObject(i)?.takeIf { it.optString("type") == "text" }?.optString("text")
        }.joinToString("\n").take(8_000)
    }

    companion object {
        /** Accepts only an HTTPS issuer origin; paths, queries and fragments
         *  are rejected. */
        fun canonicalIssuer(raw: String): String? {
            // An input that passes HubUrlGuard, parses as HTTPS and has only the root path comes
            // back trimmed, with no trailing slash and without a default port; any path segment,
            // query or fragment gives null.
            val candidate = raw.trim()
            if (!HubUrlGuard.check(candidate).ok) return null
            val url = candidate.toHttpUrlOrNull() ?: return null
            return url.takeIf { it.isHttps && it.encodedPath == "/" && it.query == null && it.fragment == null }
                ?.toString()?.removeSuffix("/")
        }

        /**
         * Redirects are not followed, so a 3xx reply reaches reply() and fails its isSuccessful
         * check.
         */
        private fun newHttp() = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()

        /**
         * A process-wide instance created by the first get() call; only the application context is
         * kept, via the constructor.
         */
        private var shared: SharedMemory? = null
        @Synchronized
        fun get(c: Context) = shared ?: SharedMemory(c).also { shared = it }

        /** Whether the text asks what Flora remembers about the owner. */
        fun isRecallQuestion(text: String): Boolean = OwnerRecallIntent.matches(text)
    }
}
