package online.telderia.floravivo.memory

/**
 * Test seam fired between an episode's existence check and its insert. Default no-op.
 */
internal var betweenEpisodeCheckAndInsert: suspend () -> Unit = {}
