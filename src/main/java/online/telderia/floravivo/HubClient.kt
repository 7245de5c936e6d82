package online.telderia.floravivo

import android.os.Build
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import online.telderia.floravivo.byok.ProviderRequest
import org.json.JSONObject

/**
 * The desktop hub over HTTPS: pairing by code, token refresh through [PairingStore] (which holds
 * the device id, refresh token and hub address), chat, vision and the relay to the hub's own
 * assistant. Every path sits under `<hub>/api/jarvis/`. Calls block, so run them off-main.
 */
class HubClient(
    private val store: PairingStore,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(false).followSslRedirects(false)
        .build(),
) {
    sealed class ChatResult {
        data class Ok(val text: String) : ChatResult()
        data class Err(val message: String) : ChatResult()
        object NotPaired : ChatResult()
    }

    // The short-lived access token, valid only for the pairing it was issued to.
    @Volatile private var access: Pair<PairingStore.CallIdentity, String>? = null
    private val json = "application/json; charset=utf-8".toMediaType()

    fun isPaired(): Boolean = store.snapshot().isPaired

    fun addressMissing(): Boolean = store.snapshot().addressMissing()

    /** Pair with the code shown by the hub; a null [hubBase] reuses the stored address. */
    fun pair(nonce: String, hubBase: String?): Boolean =
        pairComplete(nonce, hubBase = hubBase?.takeIf { it.isNotBlank() } ?: store.hubBase.orEmpty())

    /** Completes pairing for [nonce]: the hub answers with a device id and refresh token, saved together. */
    fun pairComplete(nonce: String, hubBase: String): Boolean {
        val base = hubBase.trim().trimEnd('/')
        if (nonce.isBlank() || !PairingStore.isValidHubBase(base)) return false
        val body = JSONObject().put("nonce", nonce.trim()).put("device_name", Build.MODEL ?: "phone")
        val reply = runCatching { post("$base/api/jarvis/pair/complete", body, null) }.getOrNull() ?: return false
        val device = reply.optString("device_id")
        val refresh = reply.optString("refresh_token")
        if (device.isBlank() || refresh.isBlank()) return false
        access = null
        return store.saveDevice(device, refresh, base)
    }

    /**
     * One turn through the hub. An image goes to the vision endpoint. The hub answers whole, so
     * [onToken] gets the full reply once.
     */
    fun chat(
        text: String,
        tainted: Boolean = true,
        personaMode: String? = null,
        personaBoldness: Int? = null,
        imageB64: String? = null,
        bridge: Boolean = false,
        fast: Boolean = false,
        senses: Map<String, Any?>? = null,
        onToken: ((String) -> Unit)? = null,
        request: ProviderRequest? = null,
    ): ChatResult {
        request?.terminalError()?.let { return ChatResult.Err(it) }
        val body = JSONObject().put("text", text).put("tainted", tainted).put("bridge", bridge).put("fast", fast)
        personaMode?.let { body.put("persona_mode", it) }
        personaBoldness?.let { body.put("persona_boldness", it) }
        senses?.let { body.put("senses", JSONObject(it)) }
        val path = if (imageB64.isNullOrBlank()) "chat" else "vision".also { body.put("image_b64", imageB64) }
        val reply = try {
            authed(path, body, request) ?: return ChatResult.NotPaired
        } catch (e: Exception) {
            return ChatResult.Err(request?.terminalError() ?: e.message ?: e.javaClass.simpleName)
        }
        val out = reply.optString("reply").trim()
        if (out.isEmpty()) return ChatResult.Err("empty reply")
        runCatching { onToken?.invoke(out) }
        return ChatResult.Ok(out)
    }

    /** Relays [message] to the hub's own assistant; returns the line to show and its source tag. */
    fun bridge(message: String, mode: String, boldness: Int): Pair<String, String> =
        when (val r = chat(message, personaMode = mode, personaBoldness = boldness, bridge = true)) {
            is ChatResult.Ok -> BridgeIntent.spokenReply(r.text) to "bridge"
            is ChatResult.NotPaired -> "I'm not connected to my brain yet, so I can't reach Claude. Pair me in Setup first." to "local"
            is ChatResult.Err -> "I couldn't reach Claude just now. Let's try again in a moment." to "local"
        }

    /** Posts to `<hub>/api/jarvis/<path>` with a fresh access token; null when not paired. */
    private fun authed(path: String, body: JSONObject, request: ProviderRequest?): JSONObject? {
        val id = store.captureCallIdentity() ?: return null
        val base = id.identity.hubBase?.trim()?.trimEnd('/')
        if (!id.identity.isPaired || base == null) return null
        var (current, token) = accessFor(id, base) ?: return null
        return try {
            post("$base/api/jarvis/$path", body, token, current, request)
        } catch (e: HttpError) {
            // An expired access token gets one refresh and one retry.
            if (e.code != 401) throw e
            access = null
            accessFor(current, base)?.let { current = it.first; token = it.second } ?: return null
            post("$base/api/jarvis/$path", body, token, current, request)
        }
    }

    /**
     * The cached access token, or a new one from the refresh endpoint. A rotated refresh token is
     * saved, which starts a new pairing generation: the identity returned is the one to call with.
     */
    private fun accessFor(id: PairingStore.CallIdentity, base: String): Pair<PairingStore.CallIdentity, String>? {
        access?.let { (owner, token) -> if (store.callIdentityIsCurrent(owner) && owner.identity.hubBase == id.identity.hubBase) return owner to token }
        val device = id.identity.deviceId ?: return null
        val body = JSONObject().put("device_id", device).put("refresh_token", id.identity.refreshToken)
        val reply = try {
            post("$base/api/jarvis/auth/refresh", body, null, id)
        } catch (e: HttpError) {
            // A refused refresh token means the hub forgot this device.
            if (e.code == 401 || e.code == 403) return null
            throw e
        }
        val token = reply.optString("access_token").takeIf { it.isNotBlank() } ?: throw HttpError(502)
        val rotated = reply.optString("refresh_token")
        val current = if (rotated.isNotBlank() && rotated != id.identity.refreshToken) {
            store.saveDeviceIfCurrent(id, device, rotated, base) ?: return null
        } else id
        access = current to token
        return current to token
    }

    private class HttpError(val code: Int) : java.io.IOException("HTTP $code")

    private fun post(
        url: String,
        body: JSONObject,
        bearer: String?,
        id: PairingStore.CallIdentity? = null,
        request: ProviderRequest? = null,
    ): JSONObject {
        val req = Request.Builder().url(url).post(body.toString().toRequestBody(json))
            .apply { if (bearer != null) header("Authorization", "Bearer $bearer") }.build()
        if (request != null && !request.begin("hub")) throw java.io.IOException(request.terminalError() ?: "cancelled")
        val client = if (request == null) http
            else http.newBuilder().callTimeout(request.remainingMs(), TimeUnit.MILLISECONDS).build()
        val call = client.newCall(req)
        // Unpairing cancels calls attached to the old pairing.
        if (id != null && !store.attachCall(id, call)) throw java.io.IOException("pairing changed")
        if (request != null && !request.attach(call)) throw java.io.IOException(request.terminalError() ?: "cancelled")
        try {
            return call.execute().use { resp ->
                if (!resp.isSuccessful) throw HttpError(resp.code)
                val text = resp.body?.string().orEmpty()
                if (id != null && !store.callIsCurrent(id, call)) throw java.io.IOException("pairing changed")
                JSONObject(text)
            }
        } finally {
            if (id != null) store.detachCall(call)
            request?.detach(call)
        }
    }
}
