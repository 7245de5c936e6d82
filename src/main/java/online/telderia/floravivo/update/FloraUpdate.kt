package online.telderia.floravivo.update

/**
 * True only for a committed session with a non-negative id equal to the callback's id.
 */
fun ownedUpdateCallback(
    ownedId: Int,
    committed: Boolean,
    callbackId: Int,
): Boolean = ownedId >= 0 && committed && callbackId >= 0 && callbackId == ownedId
