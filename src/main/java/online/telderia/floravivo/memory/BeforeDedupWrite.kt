package online.telderia.floravivo.memory

/**
 * Test seam fired after the `findSimilar` read and before the dedup update/insert write.
 * Default no-op.
 */
internal var beforeDedupWrite: suspend () -> Unit = {}
