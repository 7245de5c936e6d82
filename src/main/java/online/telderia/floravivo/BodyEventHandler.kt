/*
 * Forwards each SenseClassifier.Event unchanged to PerceptionService.onBodyEvent, so the service
 * can serve as a plain event callback.
 */
package online.telderia.floravivo

import online.telderia.floravivo.senses.SenseClassifier

class BodyEventHandler(private val receiver: PerceptionService) :
    (SenseClassifier.Event) -> Unit {
    override fun invoke(event: SenseClassifier.Event) {
        receiver.onBodyEvent(event)
    }
}
