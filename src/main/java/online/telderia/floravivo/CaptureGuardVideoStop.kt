/*
 * Throws before stopping if current() is false, so vision.stop() runs only while the guard holds.
 */
package online.telderia.floravivo

suspend fun captureGuardVideoStop(current: () -> Boolean, service: PerceptionService) {
    if (!current()) {
        throw IllegalStateException("capture stopped")
    }
    service.vision.stop()
}
