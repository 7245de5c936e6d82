package online.telderia.floravivo.memory

/** Whether lower-cased text asks for the list of what Flora has saved about its owner. */
object SavedMemoryIntent {
    private val ASKS = listOf(
        Regex("\\bwhat (?:do|did|can) you (?:remember|know|recall) about me\\b"),
        Regex("\\bwhat (?:have|did) you (?:saved?|stored?|remembered|noted|kept)\\b"),
        Regex("\\b(?:list|show|read|tell me|what are|what's in|whats in|what is in) (?:me )?(?:all )?(?:of )?(?:my|your|our|the) (?:memories|memory|notes)\\b"),
    )

    fun matches(normalized: String): Boolean = ASKS.any { it.containsMatchIn(normalized) }
}
