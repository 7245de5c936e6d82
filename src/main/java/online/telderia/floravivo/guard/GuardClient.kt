package online.telderia.floravivo.guard

import android.content.Context
import android.os.SystemClock
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * This phone's side of the Guard portal. Paired by a code and pinned once the owner confirmed the
 * key's fingerprint, the running client asks the portal for the next command with a fresh
 * challenge, admits it through [GuardGate] (signed by a pinned owner key, answering a recent
 * challenge, run exactly once) and runs it with [GuardActions] or [GuardMediaCapture], then
 * sends the answer and any media back. [event] hears what happened.
 */
class GuardClient(context: Context, private val event: (String, String) -> Unit) {
    private val app = context.applicationContext
    private val store = GuardStore(app)
    private val lifecycle = GuardClientLifecycle()
    private val transport = GuardClientTransport(HTTP, lifecycle)
    private val gate = GuardGate(SystemClock::elapsedRealtime)
    private val actions = GuardActions(app)
    private val challenges = LinkedHashMap<String, Long>()
    private val random = SecureRandom()

    /** The pause between polls when the portal has nothing. */
    internal var pollMs = POLL_MS

    fun start(scope: CoroutineScope) {
        lifecycle.start(scope, onStart = {}, onRelease = ::release) { _, run -> serve(run) }?.job?.start()
    }

    fun stop() = lifecycle.stop(::release)

    private fun release() {
        actions.release()
        GuardMediaSession.stop()
    }

    private suspend fun serve(run: GuardClientLifecycle.Run) {
        var serving: GuardStore.State? = null
        while (true) {
            val state = store.state()?.takeIf { it.pinned && !it.orphaned }
            if (state == null || !state.samePairing(serving)) {
                // A pairing that ended takes its answers and its pending speech and location with it.
                if (serving != null) {
                    gate.endPairing()
                    actions.release()
                }
                serving = state
                state?.let { s -> actions.resume { block -> publish(run, s, block) } }
            }
            val handled = state != null && try {
                poll(run, state)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                event("guard", "portal unreachable: ${e.javaClass.simpleName}")
                false
            }
            if (!handled) delay(pollMs)
        }
    }

    /** Runs [block] only while [run] is live and [state] is still the stored pairing. */
    private fun publish(run: GuardClientLifecycle.Run, state: GuardStore.State, block: () -> Unit): Boolean =
        lifecycle.withCurrentRun { live ->
            if (live !== run || store.state()?.samePairing(state) != true) return@withCurrentRun false
            block()
            true
        }

    /** Asks for the next command; true when one came. */
    private suspend fun poll(run: GuardClientLifecycle.Run, state: GuardStore.State): Boolean {
        val body = JSONObject().put("device", state.device).put("challenge", challenge())
        val reply = transport.request(run, request(state, "poll", body.toString().toRequestBody(JSON)))
        if (reply.code == 401 || reply.code == 410) {
            store.setOrphaned(state, true)
            event("guard", "the portal no longer knows this phone: pair it again")
            return false
        }
        if (reply.code != 200) throw IOException("portal answered ${reply.code}")
        val json = JSONObject(reply.body).optJSONObject("command") ?: return false
        val env = GuardEnvelope.parse(json)
        if (env == null) event("guard", "ignored: malformed command") else admit(run, state, env)
        return true
    }

    private suspend fun admit(run: GuardClientLifecycle.Run, state: GuardStore.State, env: GuardEnvelope.Envelope) {
        val keys = state.ownerKeys.mapNotNull(GuardEnvelope::publicKey)
        val pairing = listOf(state.server, state.device, state.token)
        when (val a = gate.admit(env, keys, state.device, pairing, ::challengeOk)) {
            is GuardGate.Admission.New -> {
                event("guard", "command ${a.command.cmd.wire}")
                val answer = try {
                    execute(run, state, a.command)
                } catch (e: GuardActions.Invalidated) {
                    // The pairing ended while it ran: nothing is reported under it.
                    return
                }
                gate.answered(env.id, answer, pairing)
                report(run, state, env.id, answer)
            }
            // A repeat is answered again, never run again.
            is GuardGate.Admission.Repeat -> report(run, state, env.id, a.answer ?: Reported("running", "still running"))
            is GuardGate.Admission.Rejected -> {
                event("guard", "refused: ${a.reason}")
                report(run, state, env.id, Reported("refused", a.reason))
            }
            is GuardGate.Admission.Ignored -> event("guard", "ignored: ${a.reason}")
        }
    }

    private suspend fun execute(run: GuardClientLifecycle.Run, state: GuardStore.State, c: GuardEnvelope.Command): Reported =
        when (c.cmd) {
            GuardEnvelope.Cmd.PHOTO, GuardEnvelope.Cmd.VIDEO, GuardEnvelope.Cmd.CAMERA_PREVIEW, GuardEnvelope.Cmd.MIC_CLIP ->
                GuardMediaCapture(app).run(
                    c,
                    { bytes, sequence, active -> upload(run, state, c.id, bytes, "image/jpeg", active, sequence) },
                ) { bytes, type, active -> upload(run, state, c.id, bytes, type, active) }
            GuardEnvelope.Cmd.STOP_CAPTURE -> {
                GuardMediaSession.stop()
                Reported("done", "capture stopped")
            }
            else -> actions.run(c).let { o ->
                val at = o.location
                Reported(o.status, o.detail, at?.latitude, at?.longitude, at?.accuracy?.toDouble(), at?.time)
            }
        }

    private suspend fun upload(
        run: GuardClientLifecycle.Run, state: GuardStore.State, id: String,
        bytes: ByteArray, type: String, active: () -> Boolean, sequence: Int? = null,
    ): String {
        if (!active()) throw IllegalStateException("capture stopped")
        val query = "id=${URLEncoder.encode(id, "UTF-8")}" + (sequence?.let { "&seq=$it" } ?: "")
        val reply = transport.request(run, request(state, "upload?$query", bytes.toRequestBody(type.toMediaType())))
        if (reply.code != 200) throw IOException("upload refused: ${reply.code}")
        return "${bytes.size} bytes uploaded"
    }

    private suspend fun report(run: GuardClientLifecycle.Run, state: GuardStore.State, id: String, answer: Reported) {
        val body = JSONObject().put("id", id).put("status", answer.status).put("detail", answer.detail)
            .put("lat", answer.lat).put("lng", answer.lng).put("acc", answer.acc).put("fix_time", answer.fixTime)
        val reply = transport.request(run, request(state, "reply", body.toString().toRequestBody(JSON)))
        if (reply.code != 200) event("guard", "the portal refused the answer to $id: ${reply.code}")
    }

    /** A fresh challenge for one poll; each stays good for [CHALLENGE_MS]. */
    @Synchronized private fun challenge(): String {
        val now = SystemClock.elapsedRealtime()
        challenges.values.removeAll { now - it > CHALLENGE_MS }
        return ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
            .also { challenges[it] = now }
    }

    @Synchronized private fun challengeOk(challenge: String): Boolean =
        challenges[challenge]?.let { SystemClock.elapsedRealtime() - it <= CHALLENGE_MS } == true

    companion object {
        const val POLL_MS = 15_000L
        const val CHALLENGE_MS = 5 * 60_000L
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val HTTP = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS).build()

        /** A pairing made from the portal's code, to be confirmed by its [fingerprint]. */
        data class PairResult(val state: GuardStore.State, val fingerprint: String, val where: String)

        private fun request(state: GuardStore.State, path: String, body: RequestBody): Request =
            Request.Builder().url("${state.server}/api/$path")
                .header("Authorization", "Bearer ${state.token}").post(body).build()

        /** Pairs with the portal at [server] by [code]; the pairing is not trusted until [confirm]. */
        fun pair(ctx: Context, server: String, code: String, deviceName: String): Result<PairResult> = runCatching {
            val base = server.trim().trimEnd('/')
            val uri = URI(base)
            // Plain http only to a test server on this computer.
            require(uri.scheme == "https" || (uri.scheme == "http" && uri.host in LOOPBACK)) {
                "the portal address must start with https://"
            }
            val body = JSONObject().put("code", code.trim()).put("name", deviceName).toString()
            val (status, text) = HTTP.newCall(Request.Builder().url("$base/api/pair").post(body.toRequestBody(JSON)).build())
                .execute().use { it.code to it.body?.string().orEmpty() }
            check(status == 200) { "the portal refused the code (HTTP $status)" }
            val json = JSONObject(text)
            val key = json.getString("owner_key")
            check(GuardEnvelope.publicKey(key) != null) { "the portal sent no usable owner key" }
            val store = GuardStore(ctx)
            check(store.savePairing(base, json.getString("device"), json.getString("token"), key)) {
                "the pairing could not be saved on this phone"
            }
            PairResult(store.state() ?: error("the pairing could not be read back"), fingerprint(key), GuardHealth.hostLabel(base))
        }

        /** The owner confirmed the fingerprint shown for [shown]: its key is pinned. */
        fun confirm(ctx: Context, shown: GuardStore.State): Boolean = GuardStore(ctx).pin(shown)

        /** Forgets the pairing here first, then tells the portal (best effort). */
        fun unpair(ctx: Context): Boolean {
            val (state, cleared) = GuardStore(ctx).takeAndClear()
            if (state != null) runCatching {
                HTTP.newCall(request(state, "unpair", "{}".toRequestBody(JSON))).execute().close()
            }
            return cleared
        }

        /** What the owner compares with the portal's page: SHA-256 of the key, 10 bytes in groups. */
        fun fingerprint(ownerKey: String): String =
            MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(ownerKey)).take(10)
                .joinToString("") { "%02x".format(it) }.chunked(4).joinToString(" ")

        private val LOOPBACK = setOf("127.0.0.1", "localhost", "[::1]")
    }
}
