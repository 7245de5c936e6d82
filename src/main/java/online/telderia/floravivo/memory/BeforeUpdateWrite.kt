package online.telderia.floravivo.memory

/**
 * Test seam fired before an update write. Default no-op.
 */
internal var beforeUpdateWrite: suspend () -> Unit = {}
