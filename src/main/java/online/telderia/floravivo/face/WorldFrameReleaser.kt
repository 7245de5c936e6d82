package online.telderia.floravivo.face

/** Frees the front camera for a world capture. */
private class WorldFrameReleaser(
    private val receiver: FaceVision,
) : () -> Unit {
    override fun invoke() {
        // This is the same release call as EnrolmentReleaser; only the type differs.
        receiver.releaseForCapture()
    }
}
