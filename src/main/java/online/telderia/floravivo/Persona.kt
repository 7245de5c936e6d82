package online.telderia.floravivo

/**
 * Persona identity — Flora (the warm, assistant-grade helper), Jexi
 * (the cheeky, over-eager friend), and two utility modes (Focused,
 * Calm).
 */
enum class Persona {
    FLORA,
    JEXI,
    FOCUSED,
    CALM;

    val id: String get() = name.lowercase()

    companion object {
        val DEFAULT = FLORA

        // Input is lowercased and trimmed, so " JEXI " gives JEXI. Null, unknown ids and "default"
        // all give FLORA.
        fun fromId(id: String?): Persona =
            when (id?.lowercase()?.trim()) {
                "jexi" -> JEXI
                "flora", "default" -> FLORA
                "focused" -> FOCUSED
                "calm" -> CALM
                else -> DEFAULT
            }
    }
}
