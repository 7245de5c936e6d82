package online.telderia.floravivo.offline

/**
 * Decides when a text turn runs on the on-device model. Turns with an image
 * never go local. Pure so it stays unit-testable.
 */
object OfflinePolicy {
    /**
     * Whether a ready on-device model answers after the primary brain failed.
     * Images never reach the local model.
     */
    fun fallBackAfterFailure(enabled: Boolean, localReady: Boolean, hasImage: Boolean): Boolean =
        enabled && localReady && !hasImage

    /**
     * Whether the turn goes to the on-device model first: without internet, or
     * without a ready primary brain.
     */
    fun localFirst(
        offlineEnabled: Boolean,
        localReady: Boolean,
        online: Boolean,
        primaryReady: Boolean,
        hasImage: Boolean,
    ): Boolean =
        offlineEnabled && localReady && !hasImage && (!online || !primaryReady)
}
