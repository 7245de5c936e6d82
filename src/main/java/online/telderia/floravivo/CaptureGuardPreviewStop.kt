/*
 * Calls vision.stop() only when current() returns true; a false result throws
 * IllegalStateException instead.
 */
package online.telderia.floravivo

suspend fun captureGuardPreviewStop(current: () -> Boolean, service: PerceptionService) {
    if (!current()) {
        throw IllegalStateException("preview stopped")
    }
    service.vision.stop()
}
