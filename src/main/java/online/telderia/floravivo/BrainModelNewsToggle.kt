/*
 * Adapts a Boolean callback to forward each value to setModelNewsEnabled.
 */
package online.telderia.floravivo

internal class BrainModelNewsToggle(private val vm: FloraViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { vm.setModelNewsEnabled(enabled) }
}
