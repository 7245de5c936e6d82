/*
 * Adapts a Boolean callback to forward each value to setFloatingCompanion.
 */
package online.telderia.floravivo

internal class FloatingCompanionToggle(private val vm: FloraViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = vm.setFloatingCompanion(enabled)
}
