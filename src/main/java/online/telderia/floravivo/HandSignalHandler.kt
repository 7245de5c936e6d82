/*
 * Relays each HandGestureSource.Signal to PerceptionService.onHandSignal, so a service instance
 * can be registered wherever a signal callback is expected.
 */
package online.telderia.floravivo

import online.telderia.floravivo.gesture.HandGestureSource

class HandSignalHandler(private val receiver: PerceptionService) :
    (HandGestureSource.Signal) -> Unit {
    override fun invoke(signal: HandGestureSource.Signal) {
        receiver.onHandSignal(signal)
    }
}
