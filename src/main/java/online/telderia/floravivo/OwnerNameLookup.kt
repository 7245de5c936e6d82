package online.telderia.floravivo

/** The remembered owner name, or null if it cannot be read. */
internal suspend fun FloraViewModel.ownerNameOrNull(): String? = runCatching { memory.ownerName() }.getOrNull()
