/*
 * Adapts a Boolean callback to forward each value to setNativeLiveVoice.
 */
package online.telderia.floravivo

internal class NativeLiveVoiceToggle(private val vm: FloraViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = vm.setNativeLiveVoice(enabled)
}
