/*
 * Selectable voice engines with a stored id and a display label; an unknown or null id falls back
 * to REALTIME.
 */
package online.telderia.floravivo

enum class LiveVoiceEngine(
    val id: String,
    val label: String,
) {
    REALTIME("realtime", "OpenAI Realtime"),
    GPT_LIVE("gpt_live", "GPT-Live 1");

    companion object {
        fun fromStored(id: String?) =
            entries.firstOrNull { it.id == id } ?: REALTIME
    }
}
