package online.telderia.floravivo.byok

import java.io.IOException
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Sign in with a ChatGPT account through the OAuth device-code flow.
 *
 * Flow: [requestCode] → show [DeviceCode.userCode] + open [DeviceCode.verifyUrl]; [poll] until [Poll.Done] →
 * ChatGPT [Tokens] (refresh-token based, see [refresh]). Every call is bounded by a whole-call deadline of at
 * most [callTimeoutMs].
 */
class ChatGptAuth(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build(),
    private val now: () -> Long = { System.currentTimeMillis() },
    private val issuer: String = ISSUER,
    /**
     * The WHOLE-call deadline: read timeouts leave a drip-feeding endpoint (headers in, then one byte every
     * few seconds) hanging a sign-in step indefinitely, so every sign-in call carries an absolute Call
     * deadline.
     */
    private val callTimeoutMs: Long = AUTH_CALL_TIMEOUT_MS,
) {
    /** A zero or negative deadline would leave the calls unbounded. */
    init { require(callTimeoutMs > 0) { "a sign-in call needs a finite whole-call timeout" } }

    private val json: MediaType = "application/json; charset=utf-8".toMediaType()

    data class Tokens(val access: String, val refresh: String, val idToken: String, val accountId: String, val accessExpMs: Long) {
        /** JSON form for storage; [Companion.decode] reads it back. */
        fun encode(): String = JSONObject()
            .put("a", access).put("r", refresh).put("i", idToken).put("acc", accountId).put("exp", accessExpMs).toString()

        /** True when the access token is within the refresh margin at time [nowMs]. */
        fun needsRefresh(nowMs: Long): Boolean = nowMs >= accessExpMs - REFRESH_MARGIN_MS

        companion object {
            fun decode(s: String?): Tokens? {
                if (s == null) return null
                return try {
                    val o = JSONObject(s)
                    // An absent "i" decodes as "" and an absent "exp" as 0. A stored record with
                    // an expiry of 0 therefore reports needsRefresh as soon as it is loaded.
                    Tokens(o.getString("a"), o.getString("r"), o.optString("i"), o.getString("acc"), o.optLong("exp"))
                        .takeIf { it.access.isNotBlank() && it.refresh.isNotBlank() && it.accountId.isNotBlank() }
                } catch (_: Exception) { null }
            }
        }
    }

    data class DeviceCode(val deviceAuthId: String, val userCode: String, val intervalSec: Int, val verifyUrl: String)

    sealed class Poll {
        object Pending : Poll()
        data class Failed(val why: String) : Poll()
        data class Done(val tokens: Tokens) : Poll()
    }

    /** Request a device code. [Result.failure] carries the fixed reason from [reasonFor]. */
    fun requestCode(): Result<DeviceCode> = fixedReason {
        val body = JSONObject().put("client_id", CLIENT_ID).toString()
            .toRequestBody(json)
        execute(
            Request.Builder()
                .url("$issuer/api/accounts/deviceauth/usercode")
                .post(body).build(),
        ).use { resp ->
            if (resp.code == 404) throw Refused("not available")
            if (!resp.isSuccessful) throw Refused("HTTP ${resp.code}")
            // An empty or non-JSON body throws JSONException here, which fixedReason turns into
            // BAD_ANSWER.
            val o = resp.authJson()
            // The user code is accepted under either field name. If both are blank, the reply is
            // rejected below.
            val code = o.optString("user_code").ifBlank { o.optString("usercode") }
            val id = o.optString("device_auth_id")
            if (code.isBlank() || id.isBlank()) throw Refused(BAD_ANSWER)
            // interval can arrive as a number OR a JSON string (JSONObject.opt() + toString copes with both);
            // malformed falls back to 5 and the interval is coerced into [2,30] s so a bad value
            // can neither hot-spin nor stall the poll.
            val interval = o.opt("interval")?.toString()?.trim()?.toDoubleOrNull()?.toInt() ?: 5
            // The interval is coerced into the 2 to 30 s range. For example, "7.9" becomes 7, 1
            // becomes 2, and 60 becomes 30.
            DeviceCode(id, code, interval.coerceIn(2, 30), "$issuer/codex/device")
        }
    }

    /** Poll for the token. On 403/404 (not yet approved) → [Poll.Pending]; on success the code is exchanged
     *  for [Tokens]. Failure reasons come from the same fixed set as the other sign-in steps. */
    fun poll(code: DeviceCode): Poll {
        try {
            val body = JSONObject().put("device_auth_id", code.deviceAuthId).put("user_code", code.userCode).toString()
                .toRequestBody(json)
            execute(
                Request.Builder()
                    .url("$issuer/api/accounts/deviceauth/token")
                    .post(body).build(),
            ).use { resp ->
                if (resp.code == 403 || resp.code == 404) return Poll.Pending
                if (!resp.isSuccessful) return Poll.Failed("HTTP ${resp.code}")
                val o = resp.authJson()
                val authCode = o.optString("authorization_code"); val verifier = o.optString("code_verifier")
                if (authCode.isBlank() || verifier.isBlank()) return Poll.Failed(BAD_ANSWER)
                // exchange already runs under fixedReason, so its failure message is one of the
                // fixed labels and is passed on unchanged as the Failed reason.
                return exchange(authCode, verifier).fold({ Poll.Done(it) }, { Poll.Failed(it.message ?: FAILED) })
            }
        } catch (e: Exception) {
            // poll returns a Poll rather than a Result, so it catches failures itself. Network,
            // oversized-body and JSON errors map to the same labels that fixedReason gives.
            return Poll.Failed(reasonFor(e))
        }
    }

    private fun exchange(code: String, verifier: String): Result<Tokens> = fixedReason {
        val form = FormBody.Builder()
            .add("grant_type", "authorization_code").add("client_id", CLIENT_ID)
            .add("code", code).add("redirect_uri", "$issuer/deviceauth/callback").add("code_verifier", verifier)
            .build()
        execute(Request.Builder().url("$issuer/oauth/token").post(form).build()).use { resp ->
            if (!resp.isSuccessful) throw Refused("HTTP ${resp.code}")
            // With a null fallback, every token and the account id must come from this response.
            tokensFrom(resp.authJson(), refreshFallback = null)
        }
    }

    /** Refresh access/id tokens with the refresh token; 400/401 means signed out. Result-shaped like the
     *  other live calls. */
    fun refresh(t: Tokens): Result<Tokens> = fixedReason {
        val body = JSONObject().put("client_id", CLIENT_ID).put("grant_type", "refresh_token").put("refresh_token", t.refresh)
            .toString().toRequestBody(json)
        execute(Request.Builder().url("$issuer/oauth/token").post(body).build()).use { resp ->
            if (resp.code == 400 || resp.code == 401) throw Refused("signed out")
            if (!resp.isSuccessful) throw Refused("HTTP ${resp.code}")
            tokensFrom(resp.authJson(), refreshFallback = t)
        }
    }

    /**
     * Parse a sign-in response body read under a size bound; a body-less response parses as empty text and
     * so takes the same bad-answer path as malformed JSON.
     */
    private fun Response.authJson(): JSONObject = JSONObject(
        body?.let { BoundedRead.text(it, MAX_AUTH_RESPONSE_BYTES) } ?: "",
    )

    private fun tokensFrom(o: JSONObject, refreshFallback: Tokens?): Tokens {
        // When refreshing, any blank field keeps the prior token's value. During the first
        // exchange there is no fallback, so a blank access or refresh token is rejected below.
        val access = o.optString("access_token").ifBlank { refreshFallback?.access.orEmpty() }
        val idTok = o.optString("id_token").ifBlank { refreshFallback?.idToken.orEmpty() }
        val refresh = o.optString("refresh_token").ifBlank { refreshFallback?.refresh.orEmpty() }
        if (access.isBlank() || refresh.isBlank()) throw Refused(BAD_ANSWER)
        // Account id from the id token's auth claim, else from the access token's, else the prior tokens' value.
        val accountId = accountIdFromIdToken(idTok)
            .ifBlank { accountIdFromIdToken(access) }
            .ifBlank { refreshFallback?.accountId.orEmpty() }
        // Thrown as Refused so that "no account" reaches the caller verbatim instead of the
        // generic label.
        if (accountId.isBlank()) throw Refused("no account")
        // Derive expiry from the access-token's own exp claim (decoded, not verified); fall back to an hour.
        val exp = jwtClaim(access, "exp")?.toLongOrNull()?.times(1000) ?: (now() + DEFAULT_LIFETIME_MS)
        return Tokens(access, refresh, idTok, accountId, exp)
    }

    /** Every sign-in call through the WHOLE-call deadline: the client's own call timeout when it is set
     *  (at least 1 ms) and no longer than [callTimeoutMs], else [callTimeoutMs]. */
    private fun execute(request: Request): Response {
        val call = http.newCall(request)
        call.timeout().timeout(
            http.callTimeoutMillis.toLong().takeIf { it in 1..callTimeoutMs } ?: callTimeoutMs,
            TimeUnit.MILLISECONDS,
        )
        return call.execute()
    }

    // reasonFor passes this message through unchanged, so it must only ever hold fixed labels or
    // an HTTP status.
    private class Refused(message: String) : Exception(message) // fixed reason labels only

    companion object {
        const val ISSUER = "https://auth.openai.com"
        const val CLIENT_ID = "YOUR_CLIENT_ID" // OAuth client id
        const val MAX_AUTH_RESPONSE_BYTES = 256L * 1024
        // The WHOLE-call deadline every sign-in call carries (a drip-feeding endpoint otherwise hangs the
        // sign-in UI indefinitely).
        const val AUTH_CALL_TIMEOUT_MS = 30_000L
        const val CODE_LIFETIME_MS = 15 * 60_000L
        const val REFRESH_MARGIN_MS = 5 * 60_000L
        const val DEFAULT_LIFETIME_MS = 60 * 60_000L
        const val FAILED = "sign-in failed"
        const val BAD_ANSWER = "bad answer"
        const val NETWORK = "network error"

        /**
         * Maps any failure to a short fixed reason. Only [Refused] messages pass through; JSONException is
         * not echoed (its message quotes input fragments) and maps to the generic bad-answer label.
         */
        private fun reasonFor(e: Throwable): String = when (e) {
            is Refused -> e.message ?: FAILED
            is BoundedRead.TooLarge -> "response too large"
            is JSONException -> BAD_ANSWER
            is IOException -> NETWORK
            else -> FAILED
        }

        /**
         * Run a sign-in step and fold ANY failure into an IllegalStateException carrying the fixed reason.
         */
        private inline fun <T> fixedReason(block: () -> T): Result<T> =
            try { Result.success(block()) } catch (e: Throwable) { Result.failure(IllegalStateException(reasonFor(e))) }

        /**
         * The JWT payload (second segment, URL-safe Base64) parsed as JSON, or null when it is absent or
         * unreadable. The signature is not checked.
         */
        private fun jwtPayload(jwt: String): JSONObject? {
            // A token without a "." has no payload segment and yields null.
            val seg = jwt.split(".").getOrNull(1) ?: return null
            // The catch covers both invalid Base64 (IllegalArgumentException) and a payload that
            // is not a JSON object. The URL decoder does not require "=" padding.
            return try { JSONObject(String(Base64.getUrlDecoder().decode(seg))) } catch (_: Exception) { null }
        }

        /** A top-level JWT claim as its text, or null when the payload or the claim is missing. */
        fun jwtClaim(jwt: String, name: String): String? =
            jwtPayload(jwt)?.opt(name)?.toString()

        /** ChatGPT account id from a token's nested https://api.openai.com/auth object, or "". */
        fun accountIdFromIdToken(jwt: String): String =
            jwtPayload(jwt)?.optJSONObject("https://api.openai.com/auth")?.optString("chatgpt_account_id").orEmpty()
    }
}
