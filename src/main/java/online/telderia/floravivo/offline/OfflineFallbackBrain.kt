/*
 * Decorates a primary `Brain` with a local one. `chatWithOrigin` first asks
 * `OfflinePolicy.localFirst` whether to skip the primary. Otherwise it calls the primary while
 * watching streamed tokens, and only if the result is not `Ok` and no non-empty token reached the
 * caller does it ask `OfflinePolicy.fallBackAfterFailure` whether to retry locally. `chat` is the
 * `Brain` entry point and drops the origin.
 */
package online.telderia.floravivo.offline

import java.util.concurrent.atomic.AtomicBoolean
import online.telderia.floravivo.HubClient
import online.telderia.floravivo.byok.Brain
import online.telderia.floravivo.byok.ProviderRequest

/**
 * A [Brain] decorator that lets the on-device model answer when the policy prefers it up front
 * (for example without internet or without a ready cloud brain), or when the cloud call fails
 * before streaming anything. The reply's origin is reported in [ChatOutcome].
 */
class OfflineFallbackBrain(
    private val primary: Brain,
    private val local: Brain,
    private val enabled: () -> Boolean,
    private val online: () -> Boolean,
    private val log: (String, String) -> Unit = { _, _ -> },
) : Brain {

    // Ready if either brain can answer; the local brain counts only while enabled.
    override fun isReady(): Boolean =
        primary.isReady() || (enabled() && local.isReady())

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
    ): HubClient.ChatResult =
        chatWithOrigin(
            text, tainted, personaMode, personaBoldness, imageB64, bridge, fast, senses,
            memoryBlock, onToken, request,
        ).result

    /** Like [chat], but also reports whether the reply came from the primary or the local brain. */
    fun chatWithOrigin(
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
    ): ChatOutcome {
        // These three values are read once, and the same snapshot also decides the fallback after
        // the cloud call.
        val hasImage = !imageB64.isNullOrBlank()
        val localReady = local.isReady()
        val offlineEnabled = enabled()
        if (
            OfflinePolicy.localFirst(
                offlineEnabled = offlineEnabled,
                localReady = localReady,
                online = online(),
                primaryReady = primary.isReady(),
                hasImage = hasImage,
            )
        ) {
            // The label calls `primary.isReady()` again and reports `no_internet` whenever the
            // primary is ready.
            log(
                "offline_brain_used",
                "reason=" + if (!primary.isReady()) "no_cloud_brain" else "no_internet",
            )
            return ChatOutcome(
                local.chat(
                    text, tainted, personaMode, personaBoldness, imageB64, bridge, fast, senses,
                    memoryBlock, onToken, request,
                ),
                ReplyOrigin.LOCAL,
            )
        }
        // Set by the token wrapper and read after `primary.chat` returns.
        val streamed = AtomicBoolean(false)
        // With no `onToken` there is no wrapper, so `streamed` stays false and any failure may
        // fall back.
        val onlineTokens = onToken?.let {
            { chunk: String ->
                if (chunk.isNotEmpty()) streamed.set(true)
                it(chunk)
            }
        }
        val cloud = primary.chat(
            text, tainted, personaMode, personaBoldness, imageB64, bridge, fast, senses,
            memoryBlock, onlineTokens, request,
        )
        return when {
            cloud is HubClient.ChatResult.Ok -> ChatOutcome(cloud, ReplyOrigin.PRIMARY)
            // Text has already reached the caller, so a local retry would mix two replies; the
            // failed primary result is returned instead.
            streamed.get() -> {
                log("offline_brain_skipped", "reason=primary_streamed")
                ChatOutcome(cloud, ReplyOrigin.PRIMARY)
            }
            // Uses the enabled and ready values captured before the cloud call, not fresh ones.
            OfflinePolicy.fallBackAfterFailure(offlineEnabled, localReady, hasImage) -> {
                log("offline_brain_used", "reason=cloud_failed")
                ChatOutcome(
                    local.chat(
                        text, tainted, personaMode, personaBoldness, imageB64, bridge, fast, senses,
                        memoryBlock, onToken, request,
                    ),
                    ReplyOrigin.LOCAL,
                )
            }
            else -> ChatOutcome(cloud, ReplyOrigin.PRIMARY)
        }
    }
}
