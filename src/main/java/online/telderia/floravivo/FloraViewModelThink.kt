package online.telderia.floravivo

import java.util.concurrent.atomic.AtomicReference

import online.telderia.floravivo.byok.Brain
import online.telderia.floravivo.offline.OfflineFallbackBrain
import online.telderia.floravivo.offline.PrimaryKind
import online.telderia.floravivo.offline.ReplyOrigin
import online.telderia.floravivo.offline.ReplySource
import online.telderia.floravivo.offline.TurnReply

/**
 * The selected brain's reply for one turn, made through [foregroundBrainCall]. The phone's
 * [memoryBlock] is passed in with the request. A NotPaired result falls to the local reply so the
 * chat is never stuck; an Err falls to the local reply (or the timeout reply on a timeout).
 *
 * An offline-capable chain ([OfflineFallbackBrain]) is called via chatWithOrigin so the REAL
 * [ReplyOrigin] rides the reply in [originBox]. A plain brain has no origin → infer it from the
 * brain alone via [ReplySource.plainOrigin].
 */
internal suspend fun FloraViewModel.think(
    primaryKind: PrimaryKind, originBox: AtomicReference<ReplyOrigin?>, text: String,
    selectedBrain: Brain, requestText: String, mode: String, boldness: Int,
    senses: Map<String, Any?>, memoryBlock: String?, primaryBrain: Brain,
): TurnReply {
    val r = foregroundBrainCall { request ->
        originBox.set(null)
        if (selectedBrain is OfflineFallbackBrain) {
            val outcome = selectedBrain.chatWithOrigin(
                requestText, personaMode = mode, personaBoldness = boldness, fast = _ui.value.fastMode,
                senses = senses, memoryBlock = memoryBlock, request = request,
            )
            // Set after the chain answers, so the origin is the one that actually produced this
            // result.
            originBox.set(outcome.origin)
            outcome.result
        } else {
            val result = selectedBrain.chat(
                requestText, personaMode = mode, personaBoldness = boldness, fast = _ui.value.fastMode,
                senses = senses, memoryBlock = memoryBlock, request = request,
            )
            // A plain brain reports no origin, so it is inferred from comparing the selected and
            // primary brains.
            originBox.set(ReplySource.plainOrigin(selectedBrain, primaryBrain))
            result
        }
    }
    return when (r) {
        is HubClient.ChatResult.Ok -> {
            // Only a successful reply reads the origin; the fallback branches label their replies
            // "local" with kind UNKNOWN.
            val kind = ReplySource.of(primaryKind, originBox.get())
            TurnReply(r.text, ReplySource.label(kind) { directSourceTag() }, kind)
        }
        is HubClient.ChatResult.NotPaired -> {   // stale brain — answer via local; don't hang
            TurnReply(localReply(text, paired = false), "local", ReplySource.Kind.UNKNOWN)
        }
        is HubClient.ChatResult.Err -> {
            TurnReply(
                if (r.message == "timeout") "My reply took too long. Please try again, or choose Quick responses."
                else localReply(text, paired = true), "local", ReplySource.Kind.UNKNOWN)
        }
    }
}
