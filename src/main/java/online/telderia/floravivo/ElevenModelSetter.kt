/*
 * Adapts a String callback to pass each model to setElevenModel.
 */
package online.telderia.floravivo

internal class ElevenModelSetter(private val vm: FloraViewModel) : (String) -> Unit {
    override fun invoke(model: String) = vm.setElevenModel(model)
}
