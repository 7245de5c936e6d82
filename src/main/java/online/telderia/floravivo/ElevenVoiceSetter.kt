/*
 * Adapts a String callback to pass each voice to setElevenVoice.
 */
package online.telderia.floravivo

internal class ElevenVoiceSetter(private val vm: FloraViewModel) : (String) -> Unit {
    override fun invoke(voice: String) = vm.setElevenVoice(voice)
}
