package online.telderia.floravivo

import java.util.concurrent.CancellationException
import online.telderia.floravivo.byok.ResponseMode
import online.telderia.floravivo.byok.cancellableProviderTurn
import online.telderia.floravivo.hands.HandsMatch

/**
 * Summarises screen text with a quick provider turn. Returns null when the
 * turn fails; cancellation is rethrown.
 */
internal suspend fun FloraViewModel.summarizeScreen(
    origin: StoppableWork.Ticket,
    text: String,
): String? = try {
    cancellableProviderTurn(ResponseMode.QUICK) {
        stoppableWork.requireCurrent(origin)
        directBrain.completeRaw(
            HandsMatch.SCREEN_SYSTEM_PROMPT,
            "Screen text:\n$text",
            160,
            "hands",
            this,
            true,
        )
    }
} catch (e: CancellationException) {
    // Rethrown so the catch-all below never turns cancellation into a null summary.
    throw e
} catch (e: Exception) {
    null
}
