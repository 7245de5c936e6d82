/*
 * Passes each Boolean power value straight to PerceptionService.onPowerEdge as a callback.
 */
package online.telderia.floravivo

class PowerEdgeHandler(private val receiver: PerceptionService) :
    (Boolean) -> Unit {
    override fun invoke(power: Boolean) {
        receiver.onPowerEdge(power)
    }
}
