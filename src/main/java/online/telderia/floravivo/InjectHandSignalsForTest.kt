/*
 * Feeds scripted hand signals with pauses into a PerceptionService, choosing the script by a
 * case-insensitive kind.
 */
package online.telderia.floravivo

import kotlinx.coroutines.delay

import online.telderia.floravivo.gesture.HandGestureSource

suspend fun injectHandSignalsForTest(kind: String, service: PerceptionService) {
    val key = kind.lowercase()
    if (key == "feedwave") {
        var sign = 1f
        repeat(5) {
            // center alternates 0.65 and 0.35 over five sweeps.
            val center = 0.5f + 0.15f * sign
            for (i in 0 until 4) {
                // Ramp from the middle towards the wave's turning point
                val x = (center - 0.5f) * ((i + 1) / 4f) + 0.5f
                // For center 0.65 the x values are 0.5375, 0.575, 0.6125, 0.65.
                service.onHandSignal(HandGestureSource.Signal(x, 0f))
                delay(60)
            }
            sign = -sign
        }
    } else if (key == "feedthumbs") {
        repeat(4) {
            service.onHandSignal(HandGestureSource.Signal(0.5f, 0.9f))
            delay(120)
        }
    }
    // Every kind, unknown ones included, ends with a null-x signal.
    service.onHandSignal(HandGestureSource.Signal(null, 0f))
}
