package online.telderia.floravivo

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import online.telderia.floravivo.face.RearCapture

internal suspend fun FloraViewModel.lookAtWorldCameraJob(
    prompt: String,
    said: String,
    speaker: String,
    origin: OrdinaryCameraRequests.Ticket,
    mode: String,
    boldness: Int,
    shot: RearCapture.Shot,
    senses: Map<String, Any>
): Pair<String, String> {
        // Cancellation is observed immediately before the brain submits anything,
        // so an expired camera turn never sends.
        val directReady = brainConfig.directReady()
        // Memory is only recalled when the direct brain is ready.
        val memory = if (directReady) {
            // A failed recall and a blank block both become null, so the chat goes ahead without
            // memory.
            runCatching { this.memory.recallBlock(said, speaker) }.getOrNull()?.ifBlank { null }
        } else {
            null
        }
        // Captured so the lambda can check this job's cancellation again right before sending.
        val context = coroutineContext
        context.ensureActive()
        convLog.event("look_memory", "direct=$directReady present=${memory != null}")
        val result = foregroundBrainCall { route ->
            context.ensureActive()
            ordinaryCameraRequests.requireCurrent(origin)
            brain().chat(
                prompt,
                personaMode = mode,
                personaBoldness = boldness,
                imageB64 = shot.base64,
                fast = _ui.value.fastMode,
                senses = senses,
                memoryBlock = memory,
                request = route
            )
        }
        // The second value labels where the reply came from. A not-paired hub falls back to a
        // local reply. Hub errors become a fixed apology, while direct
        // errors pass through.
        return when (result) {
            is HubClient.ChatResult.Ok -> result.text to (if (directReady) "direct-vision" else "hub-vision")
            is HubClient.ChatResult.NotPaired -> localReply(prompt, paired = false) to "local"
            is HubClient.ChatResult.Err -> (if (directReady) result.message else
                "I saw it, but I couldn't reach my brain to describe it. Let's try again.") to "local"
        }
    }
