/*
 * Adapts a Boolean callback to forward each value to setLiveTimelyCorrections.
 */
package online.telderia.floravivo

internal class LiveTimelyCorrectionsToggle(private val vm: FloraViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = vm.setLiveTimelyCorrections(enabled)
}
