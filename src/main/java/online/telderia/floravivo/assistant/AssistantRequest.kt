/*
 * Carries the talk flag and an optional, already filtered context summary.
 */
package online.telderia.floravivo.assistant

data class AssistantRequest(
    val startListening: Boolean,
    val context: AssistantContextSummary?,
)
