package online.telderia.floravivo.guard

import android.content.Context
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.security.MessageDigest

/**
 * Identifies the SIM card(s) in the phone.
 *
 * The guard does not use the ICCID or the SIM serial. It reads only:
 *   - the slot layout:   how many SIM slots this phone has
 *   - the slot state:    whether a SIM is actually ready in the slot
 *   - the operator MCC/MNC per slot
 *
 * So "the same SIMs" means: "the same MCC/MNC combinations plugged in". A different SIM
 * gives a different fingerprint, the same SIM back gives the same fingerprint.
 *
 * The label is built from the operator names in the phone, e.g. "Tele2", "Telenet", "Proximus".
 */
object GuardSim {

    /**
     * Snapshot of the SIM slot "composition".
     * [fingerprint] a stable hash of operator+slot combinations,
     * [label] technical operator combination for logs / debug,
     * [slots] per ready slot the pair (slot number, operator name).
     * [friendly] friendly sentence for the parent, derived from [slots].
     */
    data class Snapshot(
        val fingerprint: String,
        val label: String,
        val slots: List<Pair<Int, String>> = emptyList()
    ) {
        val friendly: String get() = friendlyOf(slots)
    }

    /** Detection method; written into every guard event. */
    const val METHOD = 3

    /**
     * Hashes the fingerprint parts to a stable fingerprint (first 8 bytes of SHA-256, hex).
     * Order-independent: [6/6, 1/1] and [1/1, 6/6] resolve to the SAME fingerprint.
     */
    fun fingerprintOf(parts: List<String>): String {
        // Sorting makes slot order irrelevant, and the newline keeps parts from running together,
        // so ["b","a"] hashes as "a\nb".
        val canonical = parts.sorted().joinToString("\n")
        val bytes = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray())
        // 8 bytes give a 16-character lowercase hex string. Shorter input is not padded.
        return bytes.take(8).joinToString("") { "%02x".format(it) }
    }

    /** Label: operators joined by " + ", e.g. "Tele2 + Telenet". Blank operators are skipped. */
    fun labelOf(operators: List<String>): String {
        val label = operators.filter { it.isNotBlank() }.joinToString(" + ")
        // With no ready slot, or only blank names, the label is "no SIM".
        return label.ifBlank { "no SIM" }
    }

    /**
     * Operator name; strips a trailing country suffix separated by "-", "_" or spaces
     * ("Telenet SA" -> "Telenet", never a substring cut). Case-insensitive, so
     * "Telenet sa" / "Telenet Sa" collapse the same way as "Telenet SA".
     */
    fun cleanOperator(name: String): String =
        name.trim().replace(Regex("[-_ ]+(SA|ZA|RSA)$", RegexOption.IGNORE_CASE), "").trim()

    /**
     * Friendly sentence for the consumer.
     *  - one SIM:          "SIM 1 (Tele2)"
     *  - two, equal name:  "SIM 1 and SIM 2 (Tele2)"
     *  - two, different:   "SIM 1 (Tele2) and SIM 2 (Telenet)"
     * [slots] pairs (slot number, operator). Empty list -> "no SIM in the phone".
     */
    fun friendlyOf(slots: List<Pair<Int, String>>): String {
        if (slots.isEmpty()) return "no SIM in the phone"
        val s = slots.sortedBy { it.first }.map { (idx, op) ->
            idx to (cleanOperator(op).ifBlank { "unknown network" })
        }
        if (s.size == 1) {
            // Single SIM: emphasise the SIM number, network operator in brackets.
            val (idx, op) = s[0]
            return "SIM $idx ($op)"
        }
        // Names are compared after cleaning, so "Telenet SA" and "Telenet" count as one operator.
        val ops = s.map { it.second }.distinct()
        val slotList = s.map { "SIM ${it.first}" }
        // Join with commas and " and " for the last one.
        val combined = "${slotList.dropLast(1).joinToString(", ")} and ${slotList.last()}"
        if (ops.size == 1) {
            // All operators equal: "SIM x and SIM y (Tele2)".
            return "$combined (${ops[0]})"
        }
        // Mixed operators: per slot "SIM x (Operator)", joined by ", " and " and ".
        val parts = s.map { (idx, op) -> "SIM $idx ($op)" }
        return "${parts.dropLast(1).joinToString(", ")} and ${parts.last()}"
    }

    /**
     * Snapshot of the SIM slots right now, or null if it cannot be read this time.
     * Per slot the operator is included ONLY when the slot is SIM_STATE_READY.
     * A slot that is not ready contributes a "slot=x;state=y" part without op/sub,
     * but does not block the parts of the ready slots.
     */
    fun snapshot(context: Context): Snapshot? {
        return try {
            val tm = context.getSystemService(TelephonyManager::class.java) ?: return null
            // activeModemCount exists from API 30; older versions fall back to phoneCount.
            val slotCount = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                tm.activeModemCount
            } else {
                @Suppress("DEPRECATION")
                tm.phoneCount
            }

            val reads = mutableListOf<SlotRead>()
            // Slots that are NOT ready yet, with their SIM state.
            val notReady = mutableListOf<Pair<Int, Int>>()
            for (slot in 0 until slotCount) {
                val state = tm.getSimState(slot)
                if (state != TelephonyManager.SIM_STATE_READY) {
                    notReady += slot to state
                    continue
                }
                val sub = subIdFor(slot)
                // When sub is -1 the shared manager is used, so the values are not specific to
                // this slot.
                val per = if (sub >= 0) tm.createForSubscriptionId(sub) else tm
                // A null operator or name becomes "", which labelOf skips and friendlyOf shows as
                // "unknown network".
                reads += SlotRead(slot = slot, sub = sub, operator = per.simOperator ?: "", operatorName = per.simOperatorName ?: "")
            }

            val (parts, readyOps, slots) = describe(reads, notReady, slotCount)
            Snapshot(fingerprint = fingerprintOf(parts), label = labelOf(readyOps), slots = slots)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * One READY slot read (slot, subscriptionId = -1 if unknown,
     * MCC/MNC in [operator], friendly name in [operatorName]).
     */
    data class SlotRead(val slot: Int, val sub: Int, val operator: String, val operatorName: String)

    /** Result of interpreting snapshot inputs: fingerprint parts, operator labels and slot pairs. */
    data class Described(val parts: List<String>, val operators: List<String>, val slots: List<Pair<Int, String>>)

    /**
     * Turns snapshot inputs (slot reads + not-ready slots) into fingerprint parts, operator labels and slot pairs.
     *
     * Fingerprint parts use the keys `slot=<x>;sub=<y>;op=<z>`. On a multi-slot phone
     * (slotCount > 1) a read without subscription id (sub < 0) gets `op=unattributed` and an
     * empty operator in its slot pair; the first such read also adds a `default-op=<op>` anchor
     * and its operator label.
     */
    fun describe(reads: List<SlotRead>, notReady: List<Pair<Int, Int>>, slotCount: Int): Described {
        val parts = mutableListOf<String>()
        val ops = mutableListOf<String>()
        val slots = mutableListOf<Pair<Int, String>>()

        /**
         * Not-ready slots count towards the fingerprint with their raw state code, so removing a
         * SIM or a change of state changes it.
         */
        for ((slot, state) in notReady) {
            parts += "slot=$slot;state=$state"
        }
        var anchored = false
        for (r in reads) {
            // On several slots, a read without a subscription id comes from the shared manager, so
            // its operator cannot be tied to its slot. Only the first such read adds the operator,
            // so the same value is not counted twice.
            if (r.sub < 0 && slotCount > 1) {
                // Unnumbered slot: only the first one anchors an operator.
                parts += "slot=${r.slot};sub=${r.sub};op=unattributed"
                // Slots shown to the user start at 1. The empty operator is shown as "unknown
                // network" by friendlyOf.
                slots += (r.slot + 1) to ""
                if (!anchored) {
                    parts += "default-op=${r.operator}"
                    // The friendly name is preferred and the MCC/MNC is used when the name is
                    // blank.
                    ops += r.operatorName.ifBlank { r.operator }
                    anchored = true
                }
            } else {
                parts += "slot=${r.slot};sub=${r.sub};op=${r.operator}"
                val op = r.operatorName.ifBlank { r.operator }
                ops += op
                slots += (r.slot + 1) to op
            }
        }
        return Described(parts, ops, slots)
    }

    /** Subscription id for a slot on API 34+, otherwise -1. */
    private fun subIdFor(slot: Int): Int {
        // SubscriptionManager.getSubscriptionId(slot) exists from API 34.
        if (Build.VERSION.SDK_INT >= 34) {
            return SubscriptionManager.getSubscriptionId(slot)
        }
        return -1
    }
}
