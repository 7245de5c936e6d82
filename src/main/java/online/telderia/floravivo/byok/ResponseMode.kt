package online.telderia.floravivo.byok

import org.json.JSONObject

/** User-facing reply depth, mapped to the token cap and thinking knobs each provider already speaks. */
enum class ResponseMode(val id: String, val label: String, val maxTokens: Int, val effort: String) {
    QUICK("quick", "Quick", 160, "low"),
    BALANCED("balanced", "Balanced", 640, "low"),
    THINKING("thinking", "Thinking", 8192, "high");

    /** extras(p) is an explicit contract: QUICK always suppresses known provider thinking. */
    fun extras(p: CloudProvider): JSONObject? {
        // QUICK returns the provider's thinkingOff for every provider, CHATGPT included. It
        // returns null when that provider has none.
        if (this == QUICK) return p.thinkingOff?.let(::JSONObject)
        // Outside QUICK, CHATGPT is sent no extras at all.
        if (p == CloudProvider.CHATGPT) return null
        if (p == CloudProvider.OPENAI) return JSONObject().put("reasoning_effort", effort)
        if (p == CloudProvider.OPENROUTER) return JSONObject().put("reasoning", JSONObject().put("effort", effort))
        // DEEPSEEK gets thinking turned on only for THINKING. Its fixed "high" equals THINKING's
        // effort.
        if (p == CloudProvider.DEEPSEEK && this == THINKING) {
            return JSONObject()
                .put("thinking", JSONObject().put("type", "enabled"))
                .put("reasoning_effort", "high")
        }
        // Provider baseline: BALANCED applies known suppression.
        return if (this == BALANCED) p.thinkingOff?.let(::JSONObject) else null
    }

    companion object {
        /**
         * A null or unknown id falls back to BALANCED.
         */
        fun fromId(id: String?): ResponseMode = entries.firstOrNull { it.id == id } ?: BALANCED
    }
}
