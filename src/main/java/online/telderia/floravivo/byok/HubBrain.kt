package online.telderia.floravivo.byok

import online.telderia.floravivo.HubClient

/** The paired hub as a [Brain]: chat goes straight to [HubClient.chat] with its default
 *  timeout. The memory block is not forwarded. */
class HubBrain(private val hub: HubClient) : Brain {
    override fun isReady(): Boolean = hub.isPaired()

    override fun chat(
        text: String,
        tainted: Boolean,
        personaMode: String?,
        personaBoldness: Int?,
        imageB64: String?,
        bridge: Boolean,
        fast: Boolean,
        senses: Map<String, Any?>?,
        memoryBlock: String?,
        onToken: ((String) -> Unit)?,
        request: ProviderRequest?,
    ): HubClient.ChatResult = hub.chat(
        text = text,
        tainted = tainted,
        personaMode = personaMode,
        personaBoldness = personaBoldness,
        imageB64 = imageB64,
        bridge = bridge,
        fast = fast,
        senses = senses,
        onToken = onToken,
        request = request,
    )
}
