/*
 * Adapts an engine callback to pass each engine to setLiveVoiceEngine.
 */
package online.telderia.floravivo

internal class LiveVoiceEngineSetter(private val vm: FloraViewModel) : (LiveVoiceEngine) -> Unit {
    override fun invoke(engine: LiveVoiceEngine) = vm.setLiveVoiceEngine(engine)
}
