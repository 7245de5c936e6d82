package online.telderia.floravivo.memory

/** A reply that says exactly what was saved: the model's own save claims are removed and one
 *  confirmation naming the saved fact is added. */
object SavedMemoryReply {
    fun compose(raw: String, confirmation: String, savedFact: String): String {
        val honest = SaveClaimScrubber.scrub(raw).takeUnless { it == SaveClaimScrubber.NOTHING_SAVED }.orEmpty().trimEnd()
        val confirm = "${confirmation.trimEnd('.')}: ${savedFact.trim().trimEnd('.')}."
        return if (honest.isEmpty()) confirm else "$honest $confirm"
    }
}
