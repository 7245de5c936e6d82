package online.telderia.floravivo.face

/**
 * Rebinds the camera after a world-frame capture.
 */
internal suspend fun FaceVision.rebindForWorldCapture() {
    // No stand-down or recognition state is checked before rebinding here.
    rebind()
}
