package online.telderia.floravivo.byok

import online.telderia.floravivo.HubClient

/**
 * The brain seam: the one interface the transport calls. [DirectBrain] answers with the
 * user's own provider key; [HubBrain] forwards to the hub.
 */
interface Brain {
    /** True if it can actually answer a turn right now. */
    fun isReady(): Boolean

    /**
     * Stream one turn and block for it. Incremental text may be pushed via [onToken]; the
     * returned [HubClient.ChatResult] carries the final text. Null [onToken] ⇒ blocking.
     * [request] is the structured per-turn transport/context. Blocks, so call off-main.
     */
    fun chat(
        text: String,
        tainted: Boolean = true,
        personaMode: String? = null,
        personaBoldness: Int? = null,
        imageB64: String? = null,
        bridge: Boolean = false,
        fast: Boolean = false,
        senses: Map<String, Any?>? = null,
        memoryBlock: String? = null,
        onToken: ((String) -> Unit)? = null,
        request: ProviderRequest? = null,
    ): HubClient.ChatResult
}
