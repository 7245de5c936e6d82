package online.telderia.floravivo.memory

/**
 * Test seam fired during an explicit mutation. Default no-op.
 */
internal var duringExplicitMutation: suspend () -> Unit = {}
