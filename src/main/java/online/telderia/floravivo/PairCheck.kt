package online.telderia.floravivo

/** Completes pairing with the hub for the given nonce. */
internal fun FloraViewModel.pairSucceeds(
    nonce: String,
    hubBase: String,
): Boolean = hub.pairComplete(nonce, hubBase = hubBase)
