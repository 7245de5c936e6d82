/*
 * Stops the service's vision only if current() still returns true; otherwise it throws and leaves
 * vision untouched.
 */
package online.telderia.floravivo

suspend fun captureGuardPhotoStop(current: () -> Boolean, service: PerceptionService) {
    if (!current()) {
        throw IllegalStateException("capture stopped")
    }
    service.vision.stop()
}
