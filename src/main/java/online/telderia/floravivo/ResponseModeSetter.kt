package online.telderia.floravivo

import online.telderia.floravivo.byok.ResponseMode

/**
 * Passes the chosen response mode straight to the view model.
 */
internal class ResponseModeSetter(private val vm: FloraViewModel) : (ResponseMode) -> Unit {
    override fun invoke(mode: ResponseMode) = vm.setResponseMode(mode)
}
