package online.telderia.floravivo.byok

/**
 * The brain a user answers to. `HUB` = the default managed brain ([HubBrain]).
 * `DIRECT` = the user's own provider key ([DirectBrain]).
 */
enum class BrainMode {
    HUB, DIRECT;

    /** The lowercase id; round-trips through [fromId]. */
    val id: String get() = name.lowercase()

    companion object {
        /** Lock for read-modify-write of the brain config. */
        private val CONFIG_WRITE_LOCK = Any()

        /** Parse an id. Unknown/null → HUB. */
        fun fromId(s: String?): BrainMode =
            if (s?.lowercase()?.trim() == "direct") DIRECT else HUB
    }
}
