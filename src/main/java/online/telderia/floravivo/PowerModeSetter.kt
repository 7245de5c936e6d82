/*
 * Adapts a PowerMode callback to pass each mode to setPowerMode.
 */
package online.telderia.floravivo

internal class PowerModeSetter(private val vm: FloraViewModel) : (PowerMode) -> Unit {
    override fun invoke(mode: PowerMode) { vm.setPowerMode(mode) }
}
