package online.telderia.floravivo.guard

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject

/**
 * The signed command format of the Guard portal. The owner's key (ECDSA P-256, SHA256withECDSA,
 * stored as base64 X.509 DER) signs [canonical] of the envelope's fields; the device only runs a
 * command addressed to it, answering one of its own recent challenges, under a pinned owner key.
 */
object GuardEnvelope {

    enum class Cmd(val wire: String) {
        RING("ring"), STOP_RING("stop_ring"), MESSAGE("message"), LOCK("lock"), LOCATE("locate"),
        PHOTO("photo"), MIC_CLIP("mic_clip"), VIDEO("video"), CAMERA_PREVIEW("camera_preview"),
        STOP_CAPTURE("stop_capture"),
    }

    /** A verified command. */
    data class Command(val id: String, val cmd: Cmd, val args: Map<String, String>, val ts: Long)

    /** A command as it arrives, not yet verified. */
    data class Envelope(
        val id: String,
        val device: String,
        val challenge: String,
        val cmd: String,
        val ts: Long,
        val args: Map<String, String>,
        val sig: String,
    )

    sealed class Result {
        data class Ok(val command: Command, val signer: PublicKey) : Result()
        data class Rejected(val reason: String) : Result()
    }

    /** Ring length allowed, in seconds. */
    val RING_SECONDS = 5..120

    /** The signed text: each field, args sorted by key, as `<utf-8 length>:<value>`. */
    fun canonical(
        id: String, device: String, challenge: String, cmd: String, ts: Long, args: Map<String, String>,
    ): String = (listOf("flora-guard-v1", id, device, challenge, cmd, ts.toString()) +
        args.toSortedMap().flatMap { (k, v) -> listOf(k, v) })
        .joinToString("") { "${it.toByteArray(Charsets.UTF_8).size}:$it" }

    fun verify(
        env: Envelope,
        ownerKeys: List<PublicKey>,
        myDevice: String,
        challengeOk: (String) -> Boolean,
    ): Result {
        if (env.id.isBlank()) return Result.Rejected("no command id")
        if (env.device != myDevice) return Result.Rejected("not addressed to this device")
        if (!challengeOk(env.challenge)) return Result.Rejected("stale or unknown challenge")
        val cmd = Cmd.entries.firstOrNull { it.wire == env.cmd }
            ?: return Result.Rejected("unknown command")
        val sig = runCatching { Base64.getDecoder().decode(env.sig) }.getOrNull()
            ?: return Result.Rejected("bad signature")
        val text = canonical(env.id, env.device, env.challenge, env.cmd, env.ts, env.args)
            .toByteArray(Charsets.UTF_8)
        val signer = ownerKeys.firstOrNull { key ->
            runCatching {
                Signature.getInstance("SHA256withECDSA").run {
                    initVerify(key)
                    update(text)
                    verify(sig)
                }
            }.getOrDefault(false)
        } ?: return Result.Rejected("not signed by the owner")
        return Result.Ok(Command(env.id, cmd, env.args, env.ts), signer)
    }

    /** An envelope from the portal's JSON, or null when a field is missing. */
    fun parse(json: JSONObject): Envelope? = runCatching {
        val args = json.optJSONObject("args") ?: JSONObject()
        Envelope(
            json.getString("id"), json.getString("device"), json.getString("challenge"),
            json.getString("cmd"), json.getLong("ts"),
            args.keys().asSequence().associateWith { args.getString(it) }, json.getString("sig"),
        )
    }.getOrNull()

    /** A stored owner key, or null when it is not one. */
    fun publicKey(raw: String): PublicKey? = runCatching {
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(raw)))
    }.getOrNull()

    fun ringSeconds(args: Map<String, String>): Int? =
        args["seconds"]?.toIntOrNull()?.takeIf { it in RING_SECONDS }

    fun messageText(args: Map<String, String>): String? =
        args["text"]?.trim()?.takeIf { it.length in 1..200 }
}
