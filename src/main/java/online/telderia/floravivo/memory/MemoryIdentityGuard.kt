package online.telderia.floravivo.memory

/** Local-only authority over the owner's name: model-proposed operations may neither
 *  touch the owner-name memory nor store a claim about the owner's name. */
object MemoryIdentityGuard {
    /**
     * Anchored at the start, it matches "The user's name ..." or "User is called ..." but not a
     * mid-sentence mention.
     */
    private val identity = Regex(
        "^(?:(?:the )?(?:user|owner|speaker)(?:['’]s)?|your(?: owner's)?)\\s+" +
            "(?:(?:(?:full|first|last|preferred|given|chosen|nick)\\s+)?(?:name|nickname)\\b|" +
            "is (?:named|called|known as)\\b|goes by\\b)",
        RegexOption.IGNORE_CASE
    )

    fun isOwnerNameClaim(text: String): Boolean = identity.containsMatchIn(text.trim())

    /**
     * The owner-name id is always refused; other deletes pass even when their text reads as a name
     * claim.
     */
    fun permits(op: MemoryExtractor.MemoryOp): Boolean =
        op.id != "flora-owner-name" &&
            (op.op == MemoryExtractor.Op.DELETE || !isOwnerNameClaim(op.text))
}
