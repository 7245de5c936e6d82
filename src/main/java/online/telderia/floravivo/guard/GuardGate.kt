package online.telderia.floravivo.guard

import java.security.MessageDigest
import java.security.PublicKey
import java.util.Base64

/**
 * Exactly-once execution of remote commands on this device.
 *
 * This gate remembers what it has answered, keyed by the command id, and a repeat gets the same
 * answer without anything running again. For ring and capture commands it also refuses a command
 * that is OLDER than one it has already accepted.
 *
 * In memory only: a restarted process forgets.
 */
class GuardGate(private val clock: () -> Long) {

    sealed class Admission {
        data class New(val command: GuardEnvelope.Command) : Admission()
        data class Repeat(val answer: Reported?) : Admission()
        data class Rejected(val reason: String) : Admission()
        data class Ignored(val reason: String) : Admission()
    }

    private class Entry(
        val at: Long,
        val digest: String,
        val generation: Long,
        var answer: Reported?,
    )

    private var generation = 0L
    private var pairing: Any? = null
    private val seen = LinkedHashMap<String, Entry>()

    /**
     * This passes a null pairing, which only matches a gate still serving null. Otherwise the gate
     * adopts null first.
     */
    fun admit(
        env: GuardEnvelope.Envelope,
        ownerKeys: List<PublicKey>,
        myDevice: String,
        challengeOk: (String) -> Boolean,
    ): Admission = admit(env, ownerKeys, myDevice, null, challengeOk)

    /**
     * Same verdict, bound to the pairing it was checked under: when that pairing is not the one
     * the gate was serving, the stored answers and the signer-less floors are dropped BEFORE the
     * envelope is considered, and the generation moves on, so an id first seen under the old
     * pairing is not answered out of the cache for the new one.
     */
    @Synchronized
    fun admit(
        env: GuardEnvelope.Envelope,
        ownerKeys: List<PublicKey>,
        myDevice: String,
        pairing: Any?,
        challengeOk: (String) -> Boolean,
    ): Admission {
        // Pruning first means an id older than KEEP_MS is admitted as new rather than answered
        // from the cache.
        prune()
        adopt(pairing)
        val v = GuardEnvelope.verify(env, ownerKeys, myDevice, challengeOk)
        val prior = seen[env.id]

        if (v is GuardEnvelope.Result.Rejected) {
            // A rejected REPEAT is noise: never forget we already answered an id.
            return if (prior != null) Admission.Ignored("repeat not verified: ${v.reason}")
            else Admission.Rejected(v.reason)
        }
        v as GuardEnvelope.Result.Ok
        val cmd = v.command
        val digest = digestOf(env)

        if (prior != null) {
            return when {
                // An id remembered under another generation is not answered from the cache.
                prior.generation != generation ->
                    Admission.Ignored("command id already used under an earlier pairing")
                prior.digest != digest ->
                    // Two different signed envelopes sharing an id: never answer with the other's result.
                    Admission.Ignored("command id already used for a different command")
                else -> Admission.Repeat(prior.answer)
            }
        }

        laneOf(cmd.cmd)?.let { lane ->
            // A floor shared by all signers plus one per signer; the command must not be older
            // than either.
            val keys = listOf(FloorKey(lane, null), FloorKey(lane, keyId(v.signer)))
            for (k in keys) {
                val floor = floors[k]
                // Only strictly older commands are refused: a command whose ts equals the floor is
                // admitted.
                if (floor != null && cmd.ts < floor.ts)
                    return Admission.Rejected(lane.refusal)
            }

            val now = clock()
            // Both checks passed, so cmd.ts is at least each floor and floors only rise. For
            // example, a shared floor of 1000 and an own floor of 800 refuse ts 900, while ts 1000
            // raises both to 1000.
            for (k in keys) floors[k] = Floor(cmd.ts, now)
        }

        // The answer stays null until answered(), so a repeat arriving before then gets
        // Repeat(null).
        seen[env.id] = Entry(clock(), digest, generation, answer = null)
        return Admission.New(cmd)
    }

    @Synchronized
    fun answered(id: String, answer: Reported, pairing: Any? = null) {
        // An id never admitted, or already pruned, has no entry to hold the answer, so the answer
        // is dropped.
        val e = seen[id] ?: return
        // Stamp the answer only under the generation it ran in AND the pairing it was answered
        // for; otherwise it is discarded.
        if (pairing != this.pairing || e.generation != generation) return
        e.answer = answer
    }

    /** The device left its trust set. Everything answered so far was signed for that life. */
    @Synchronized
    fun endPairing() {
        // ENDED is a private sentinel, so the next admit differs from it, even with a null
        // pairing, and adopts. Until then answered() drops every answer.
        generation++
        pairing = ENDED
        // Answers leave with the life they were signed for; the ids stay, so the commands in
        // flight still cannot be run twice by being asked again after the re-pair.
        for (e in seen.values) e.answer = null
        // The signer-less floors go; each signer's own floor stays.
        floors.keys.removeAll { it.signer == null }
    }

    /** The gate is serving [pairing] past here; answers remembered under another are forgotten. */
    private fun adopt(pairing: Any?) {
        if (pairing == this.pairing) return
        generation++
        this.pairing = pairing
        // A reply produced for the old pairing must not be reported under the new one.
        for (e in seen.values) e.answer = null
        // The signer-less floors go; each signer's own floor stays.
        floors.keys.removeAll { it.signer == null }
    }

    private fun prune() {
        // Forget entries and floors older than KEEP_MS.
        val now = clock()
        val it = seen.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            // This break relies on clock() never going backwards, so that the order of `at`
            // matches insertion order.
            if (now - e.value.at <= KEEP_MS) break // insertion-ordered: the rest are newer
            it.remove()
        }
        floors.values.removeAll { now - it.at > KEEP_MS }
    }

    private fun laneOf(cmd: GuardEnvelope.Cmd): Lane? = when (cmd) {
        GuardEnvelope.Cmd.RING, GuardEnvelope.Cmd.STOP_RING -> Lane.RING
        GuardEnvelope.Cmd.PHOTO, GuardEnvelope.Cmd.MIC_CLIP, GuardEnvelope.Cmd.VIDEO,
        GuardEnvelope.Cmd.CAMERA_PREVIEW, GuardEnvelope.Cmd.STOP_CAPTURE -> Lane.MEDIA
        else -> null
    }

    private enum class Lane(val refusal: String) {
        RING("older than the last ring command"),
        MEDIA("older than the last capture command"),
    }

    private data class FloorKey(val lane: Lane, val signer: String?)
    private class Floor(val ts: Long, val at: Long)

    private val floors = HashMap<FloorKey, Floor>()

    companion object {
        /** How long answered ids and floors are remembered. */
        const val KEEP_MS = 1020000L

        private val ENDED = Any()

        /**
         * Per-signer floors are keyed by the whole encoded key.
         */
        private fun keyId(key: PublicKey): String =
            Base64.getEncoder().encodeToString(key.encoded)

        /**
         * Only these six fields feed the digest, so envelopes equal in them count as the same
         * command.
         */
        private fun digestOf(env: GuardEnvelope.Envelope): String {
            val md = MessageDigest.getInstance("SHA-256")
            val canon = GuardEnvelope.canonical(
                env.id, env.device, env.challenge, env.cmd, env.ts, env.args
            )
            // Lowercase hex, 64 characters for the 32-byte hash.
            return md.digest(canon.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }
    }
}
