package online.telderia.floravivo.memory

/**
 * Test seam fired between two import records. Default no-op.
 */
internal var betweenImportRecords: suspend () -> Unit = {}
