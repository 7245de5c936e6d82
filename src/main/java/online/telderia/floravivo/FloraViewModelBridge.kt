/*
 * Sends a bridge-mode chat through foregroundBrainCall and turns the outcome into a reply paired
 * with a source tag.
 */
package online.telderia.floravivo

import online.telderia.floravivo.byok.ProviderRequest

// Body of the brain call in FloraViewModel.bridge.
internal class FloraViewModelBridge(
    private val model: FloraViewModel,
    private val message: String,
    private val mode: String,
    private val boldness: Int,
) {
    suspend operator fun invoke(): Pair<String, String> {
        // Fast mode is read from the UI state when the call is built.
        val result = model.foregroundBrainCall { request: ProviderRequest ->
            model.brain().chat(
                message,
                personaMode = mode,
                personaBoldness = boldness,
                bridge = true,
                fast = model._ui.value.fastMode,
                request = request,
            )
        }
        // Only Ok carries the remote text, tagged bridge; NotPaired and Err both yield a fixed
        // reply tagged local, so the caller always gets text to show.
        return when (result) {
            is HubClient.ChatResult.Ok -> result.text to "bridge"
            is HubClient.ChatResult.NotPaired -> "I'm not connected to my brain yet, so I can't reach Claude. Pair me in Setup first." to "local"
            is HubClient.ChatResult.Err -> "I couldn't reach Claude just now. Let's try again in a moment." to "local"
        }
    }
}
