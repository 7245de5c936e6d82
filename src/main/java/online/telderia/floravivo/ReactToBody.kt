/*
 * Dispatches each sensed body event to the matching FloraViewModel handler, forwarding only that
 * event's own fields.
 */
package online.telderia.floravivo

import online.telderia.floravivo.senses.SenseClassifier

/** Routes a sensed body event to its handler. */
internal fun FloraViewModel.reactToBody(event: SenseClassifier.Event) {
    // Payload-free events like PickedUp call their handler bare, while LightChanged passes both
    // its from and to values.
    when (event) {
        is SenseClassifier.Event.PickedUp -> onPickedUp()
        is SenseClassifier.Event.SetDown -> onSetDown()
        is SenseClassifier.Event.OrientationChanged -> onOrientation(event.to)
        is SenseClassifier.Event.LightChanged -> onLightChanged(event.from, event.to)
        is SenseClassifier.Event.Proximity -> onProximity(event.near)
        is SenseClassifier.Event.Shake -> onShake()
    }
}
