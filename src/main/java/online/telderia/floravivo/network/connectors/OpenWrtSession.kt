package online.telderia.floravivo.network.connectors

/** OpenWrt RPC session id; its text form never reveals the value. */
class OpenWrtSession private constructor(internal val value: String) {
    /**
     * The fixed text keeps the id out of logs and string templates.
     */
    override fun toString(): String = "[local session]"

    companion object {
        /** Accepts only a 32-character lowercase hex session id that is not all zeros. */
        fun parse(value: CharArray): OpenWrtSession? {
            val parsed = String(value).takeIf {
                // This is a whole-string match, so uppercase or surrounding whitespace is
                // rejected.
                Regex("[a-f0-9]{32}").matches(it) && it != "0".repeat(32)
            }
            return parsed?.let(::OpenWrtSession)
        }
    }
}
