package online.telderia.floravivo.memory

/** Slaat de eigenaarsnaam op met het huidige tijdstip. */
internal suspend fun LocalMemoryStore.saveOwnerNameBlock(name: String): Boolean =
    writeOwnerName(name, now())
