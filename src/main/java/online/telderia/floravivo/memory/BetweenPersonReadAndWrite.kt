package online.telderia.floravivo.memory

/**
 * Test seam fired between a person read and its write; receives a string argument.
 * Default no-op.
 */
internal var betweenPersonReadAndWrite: suspend (String) -> Unit = {}
