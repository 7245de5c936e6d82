package online.telderia.floravivo.byok

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import online.telderia.floravivo.Clocks
import online.telderia.floravivo.HubClient

/**
 * Brain that talks straight to cloud AI providers using API keys the user pasted in, with no
 * hub in between. Tries the configured providers in order and returns the first good reply.
 *
 * Dispatches by [ResponseMode]: the mode sets the token budget and whether the quick-answers
 * instruction is appended to the system prompt.
 *
 * Keeps a small rolling conversation ([history], cleared after an idle timeout) so follow-ups
 * have context.
 */
class DirectBrain(
    config: BrainConfigStore,
    private val client: ChatCompletionsClient,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val deviceContext: () -> String = { "" },
    private val recentTurns: (() -> List<ChatCompletionsClient.Msg>)? = null,
    private val catalogFetch: (CloudProvider, String, String?) -> Result<List<ModelCatalog.Model>> =
        ModelCatalog::fetch,
    /** Monotonic clock used to decide whether the conversation memory has gone idle. */
    private val elapsed: () -> Long = { Clocks.elapsed() },
) : Brain {
    /** Which provider last produced a reply. */
    @Volatile var lastProvider: CloudProvider? = null
        private set

    /** The [lastProvider]'s model id. */
    @Volatile var lastModel: String? = null
        private set

    private val cfg = config
    private val history = ArrayDeque<ChatCompletionsClient.Msg>()

    // Far enough in the past that the first turn always counts as idle, without overflowing.
    private var lastTurnAt = Long.MIN_VALUE / 4

    // The Sign-in ChatGPT route, a separate client built lazily on first use.
    private val chatGpt: ChatGptClient by lazy { ChatGptClient(cfg.chatGptTokenStore()) }

    /** Route one call to where the provider's own brain lives — the Sign-in ChatGPT subscription
     *  through its client, a custom server if one is set — else the normal API key + the
     *  user's endpoint override. */
    private fun call(
        p: CloudProvider,
        messages: List<ChatCompletionsClient.Msg>,
        maxTokens: Int,
        mode: ResponseMode = ResponseMode.QUICK,
        request: ProviderRequest = ProviderRequest(ProviderRequest.budget(mode)),
    ): ChatCompletionsClient.Result = when {
        // The subscription route ignores maxTokens; its budget comes from mode and request.
        p.subscription -> chatGpt.complete(cfg.model(p), messages, mode, request)
        p.custom -> cfg.customServerConnection().let {
            client.complete(
                p, it.key, it.model, messages, maxTokens,
                it.endpoint, mode, request,
            )
        }
        else -> client.complete(p, cfg.key(p), cfg.model(p), messages, maxTokens, cfg.endpoint(p), mode, request)
    }

    /**
     * Live model list for a provider: the ChatGPT subscription's own list, the custom server's
     * catalog, or the key-backed catalog of the provider.
     */
    fun providerModels(p: CloudProvider): Result<List<ModelCatalog.Model>> =
        when {
            p.subscription -> chatGpt.listModels()
            // The custom catalog is fetched from the server's base, not its chat endpoint.
            p.custom -> cfg.customServerConnection().let { catalogFetch(p, it.key, it.base) }
            else -> catalogFetch(p, cfg.key(p), null)
        }

    /** Transient auth snapshot for native realtime WebSocket setup. It is never persisted
     *  or logged by this class. */
    internal fun speechTokens(): ChatGptAuth.Tokens? =
        if (cfg.hasKey(CloudProvider.CHATGPT)) chatGpt.currentTokens() else null

    private fun report(kind: String, o: ProviderChain.Outcome) {
        val p = o.provider ?: return
        val ok = o.result as? ChatCompletionsClient.Result.Ok ?: return
        val u = ok.usage ?: return
        // Sink exceptions are swallowed so accounting can never fail a turn.
        runCatching { usageSink?.invoke(kind, p, cfg.model(p), u) }
    }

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
    ): HubClient.ChatResult {
        // Returns before any provider call or history change, and as Ok, so the caller shows the
        // line as a normal reply.
        if (bridge) {
            // The Hub desktop↔mobile bridge is not reachable in BYOK mode. Say so instead of
            // silently answering the turn.
            val msg = "That needs my hub connection, which isn't set up on this phone."
            runCatching { onToken?.invoke(msg) }
            return HubClient.ChatResult.Ok(msg)
        }

        val mode = cfg.responseMode
        val request = request ?: ProviderRequest(ProviderRequest.budget(mode))
        // An already-terminal request fails before any provider is contacted.
        request.terminalError()?.let { return HubClient.ChatResult.Err(it) }
        val system = composeSystem(personaMode, personaBoldness, memoryBlock, fast = mode == ResponseMode.QUICK) +
            sensesLine(senses) + deviceContext().takeIf { it.isNotBlank() }?.let { "\n\n$it" }.orEmpty() +
            clockLine(clock())
        val maxTokens = mode.maxTokens
        // A caller-supplied transcript replaces the rolling history, so the idle check, the
        // trimming and the history writes below are all skipped when recentTurns is set.
        val past = recentTurns?.invoke() ?: synchronized(history) {
            // Forget the rolling conversation once it has been idle too long.
            if (elapsed() - lastTurnAt > IDLE_RESET_MS) history.clear()
            history.toList()
        }
        val messages = buildList {
            add(ChatCompletionsClient.Msg("system", system))
            addAll(past)
            // A blank image string is sent as no image.
            add(ChatCompletionsClient.Msg("user", text, imageB64?.takeIf { it.isNotBlank() }))
        }

        val o = ProviderChain.run(cfg.configuredProviders(), request) { call(it, messages, maxTokens, mode, request) }
        // Checked again after the chain, so a request that turns terminal mid-call returns its
        // error even if a reply arrived, and the history is left untouched.
        request.terminalError()?.let { return HubClient.ChatResult.Err(it) }
        return when (val r = o.result) {
            is ChatCompletionsClient.Result.Ok -> {
                lastProvider = o.provider
                lastModel = o.provider?.let { cfg.model(it) }
                report("reply", o)
                if (recentTurns == null) {
                    synchronized(history) {
                        // Only the text is stored, never the image, so follow-up turns don't
                        // resend the picture.
                        history.addLast(ChatCompletionsClient.Msg("user", text))
                        history.addLast(ChatCompletionsClient.Msg("assistant", r.text))
                        // Turns are added in pairs and the cap is even, so trimming from the front
                        // drops whole turns. After a ninth turn there are 18 messages, and the two
                        // oldest go.
                        while (history.size > MAX_HISTORY_MSGS) history.removeFirst()
                        lastTurnAt = elapsed()
                    }
                }
                // A failing callback is swallowed so it can't turn a good reply into an error.
                runCatching { onToken?.invoke(r.text) } // cloud is non-streaming: deliver the whole reply
                HubClient.ChatResult.Ok(r.text)
            }
            is ChatCompletionsClient.Result.Err ->
                // A failed vision turn names the image, not the network. Transport/auth lines
                // keep their real body: the cause is actionable there.
                if (imageB64.isNullOrBlank()) HubClient.ChatResult.Err(r.message)
                else HubClient.ChatResult.Err(visionFailureLine(r.message))
        }
    }

    // Readiness only means some key exists; it does not prove that any provider answers.
    override fun isReady(): Boolean = cfg.hasAnyKey()

    /**
     * Side-channel completion using the same direct provider chain, but WITHOUT touching the
     * chat history. With [requireDirectReady], it gives up (and cancels [request]) as soon as
     * direct mode is no longer ready.
     */
    fun completeRaw(
        system: String,
        user: String,
        maxTokens: Int = 300,
        kind: String = "raw",
        request: ProviderRequest? = null,
        requireDirectReady: Boolean = false,
    ): String? {
        fun permitted(): Boolean {
            if (requireDirectReady && !cfg.directReady()) {
                // Cancelling marks the shared request terminal, so every later permitted() check
                // also fails.
                request?.cancel()
                return false
            }
            return request?.terminalError() == null
        }

        if (!permitted()) return null
        val messages = listOf(
            ChatCompletionsClient.Msg("system", system),
            ChatCompletionsClient.Msg("user", user),
        )
        val o = ProviderChain.run(cfg.configuredProviders(), request) {
            // Rechecked before each provider attempt, so losing direct readiness partway through
            // stops the remaining providers from being tried.
            if (!permitted()) {
                ChatCompletionsClient.Result.Err("cancelled")
            } else {
                call(
                    it, messages, maxTokens,
                    request = request ?: ProviderRequest(ProviderRequest.budget(ResponseMode.QUICK)),
                )
            }
        }
        // Safe to call on failure: report returns early unless the outcome is Ok and carries
        // usage.
        report(kind, o)
        // Even a successful reply is dropped if the request became terminal or direct mode stopped
        // being ready meanwhile.
        if (!permitted()) return null
        return (o.result as? ChatCompletionsClient.Result.Ok)?.text
    }

    /** Clears the rolling conversation only — provider config and memory are untouched. */
    fun resetConversation() = synchronized(history) {
        history.clear()
        // Restores the sentinel so the next turn counts as idle again.
        lastTurnAt = Long.MIN_VALUE / 4
    }

    /**
     * Test one specific provider with its CURRENTLY-SAVED key, short-circuits the chain.
     * Uses the key the user saved (not the live field), so testing the already-on provider still works.
     * [model] overrides the saved model when given.
     */
    fun testProvider(p: CloudProvider, model: String? = null): ChatCompletionsClient.Result = when {
        p.custom -> cfg.customServerConnection().let { connection ->
            if (connection.base.isBlank()) {
                ChatCompletionsClient.Result.Err("no key")
            } else {
                testKeyAt(p, connection.key, model ?: connection.model, connection.endpoint)
            }
        }
        cfg.hasKey(p) -> testKey(p, cfg.key(p), model ?: cfg.model(p))
        else -> ChatCompletionsClient.Result.Err("no key")
    }

    /** Test specific given (key, model) candidates for a provider. */
    fun testKey(p: CloudProvider, key: String, model: String = cfg.model(p)): ChatCompletionsClient.Result =
        testKeyAt(p, key, model, if (p.custom) cfg.customServerConnection().endpoint else cfg.endpoint(p))

    private fun testKeyAt(
        p: CloudProvider,
        key: String,
        model: String,
        endpoint: String,
    ): ChatCompletionsClient.Result {
        // The subscription probe ignores the key and endpoint passed in.
        if (p.subscription) {
            // The ChatGPT subscription is probed through the ChatGPT client itself, not the API-key route.
            return chatGpt.complete(
                model,
                listOf(
                    ChatCompletionsClient.Msg("system", "You are a health check. Reply with the single word: ok."),
                    ChatCompletionsClient.Msg("user", "ping"),
                ),
            )
        }
        // Providers that don't need a key may be probed with a blank one; any key is trimmed
        // before use.
        if (key.isBlank() && p.needsKey) return ChatCompletionsClient.Result.Err("no key")
        return client.complete(
            p, key.trim(), model,
            listOf(
                ChatCompletionsClient.Msg("system", "You are a health check. Reply with the single word: ok."),
                ChatCompletionsClient.Msg("user", "ping"),
            ),
            maxTokens = 8,
            endpoint = endpoint,
        )
    }

    companion object {
        /**
         * 16 messages hold 8 user/assistant pairs.
         */
        const val MAX_HISTORY_MSGS = 16     // 8 turns
        /**
         * 15 × 60 × 1000 = 900,000 ms.
         */
        const val IDLE_RESET_MS = 15 * 60 * 1000L

        /**
         * The body shown when a vision turn genuinely fails. Matched against
         * failed transport/auth lines, NEVER substituted for them: a user at a
         * picture learns their setup can't describe images, not that they're
         * offline.
         */
        fun visionFailureLine(message: String): String =
            if (NOT_A_VISION_PROBLEM.containsMatchIn(message)) message else NO_VISION_LINE

        /**
         * Messages that match pass through unchanged. Any other failure on an image turn is
         * replaced by NO_VISION_LINE. The 5[0-9][0-9] group covers every 5xx status.
         */
        private val NOT_A_VISION_PROBLEM = Regex(
            "HTTP (401|402|403|429|5[0-9][0-9])" +
                "|cancelled|timeout|timed out|unable to resolve|failed to connect|no route" +
                "|network|no key|no brain",
            RegexOption.IGNORE_CASE,
        )

        const val NO_VISION_LINE =
            "I can see the picture, but my current setup can't describe images — " +
            "add a vision-capable key or model in Settings."

        /**
         * Usage sink for turn accounting: `(kind, provider, model, usage) -> Unit`, fired once per
         * successful call that reports usage. Failures inside it are swallowed. Null by default.
         */
        @Volatile var usageSink: ((kind: String, provider: CloudProvider, model: String, usage: ChatCompletionsClient.Usage) -> Unit)? = null

        /**
         * Compose the system prompt: the persona from [LocalPersonaPrompt.forMode], plus the
         * memory block when there is one. With neither extra it stays byte-identical to
         * [LocalPersonaPrompt.forMode].
         *
         * With [fast], a quick-answers instruction is appended as chat conditioning.
         */
        fun composeSystem(personaMode: String?, personaBoldness: Int?, memoryBlock: String?, fast: Boolean = false): String {
            val base = LocalPersonaPrompt.forMode(personaMode, personaBoldness)
            val memory = memoryBlock?.trim().orEmpty()
            // A null or whitespace-only memory block adds no separator, so the base prompt stays
            // byte-identical.
            val withMemory = if (memory.isEmpty()) base else "$base\n\n$memory"
            return if (!fast) withMemory else buildString {
                append(withMemory)
                append("\n\nQuick answers is on. Answer directly, usually in one or two short ")
                append("sentences. Give more detail when the user explicitly asks or the task ")
                append("requires it. Avoid filler and repeated acknowledgements.")
            }
        }

        /**
         * Ground the model in real time: the phone's wall clock and time zone, so asked
         * "what time is it" the model answers instead of saying it has no clock.
         */
        fun clockLine(nowMs: Long, zone: ZoneId = ZoneId.systemDefault()): String {
            val now = Instant.ofEpochMilli(nowMs).atZone(zone)
            // Locale.ENGLISH keeps day and month names in English whatever the device locale is.
            val stamp = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy, HH:mm", Locale.ENGLISH).format(now)
            return "\n\n[The phone's clock right now: $stamp (${zone.id}). Use it for any question " +
                "about the time or date; never say you cannot see a clock.]"
        }

        /**
         * The phone's senses right now, appended to this completion's system prompt: at most
         * 12 entries, keys up to 32 characters, values cut to 40 characters.
         * Empty map ⇒ no block.
         */
        fun sensesLine(senses: Map<String, Any?>?): String {
            if (senses.isNullOrEmpty()) return ""
            val rendered = senses.entries
                .filter { it.key.length <= 32 }
                .take(12)
                .joinToString(", ") { "${it.key}=${it.value.toString().take(40)}" }
            // If every key was too long, nothing renders and no block is added.
            if (rendered.isEmpty()) return ""
            return "\n\n[Your phone's sensors right now: $rendered]"
        }
    }
}
