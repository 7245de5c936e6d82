package online.telderia.floravivo

/** Validates loads against one active saved-voice key. */
class VoiceKeyLoadGate {
    data class Receipt(
        val revision: Long,
        val originalKey: String,
    )

    /**
     * Only begin and invalidate change this counter, and each raises it by one, so only the most
     * recent receipt can ever match.
     */
    private var revision = 0L

    /** Start a new load for [originalKey], invalidating every earlier receipt. */
    fun begin(originalKey: String): Receipt {
        revision += 1
        return Receipt(revision, originalKey)
    }

    /** Invalidate outstanding receipts without assigning them to a specific key. */
    fun invalidate() {
        // Receipts from earlier begin calls stop being allowed, even for the same key.
        revision += 1
    }

    /** Return true only while the receipt is current and still names [currentKey]. */
    fun allows(receipt: Receipt, currentKey: String): Boolean =
        receipt.revision == revision && receipt.originalKey == currentKey
}
