package online.telderia.floravivo.face

/** Frees the front camera for an enrolment capture. */
private class EnrolmentReleaser(
    private val receiver: FaceVision,
) : () -> Unit {
    override fun invoke() {
        // This is the same release call as WorldFrameReleaser; only the type differs.
        receiver.releaseForCapture()
    }
}
