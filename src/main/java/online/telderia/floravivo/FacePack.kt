/*
 * Lists the selectable face styles with the names and aliases used to look them up. It resolves a
 * stored or spoken string to a style and always falls back to a default.
 */
package online.telderia.floravivo

/**
 * The aliases are matched exactly against lowercased, trimmed text, so they must be lowercase.
 * Multi-word aliases such as "jack o lantern" must match the whole string.
 */
enum class FacePack(
    val id: String,
    val displayName: String,
    val tagline: String,
    val aliases: List<String> = emptyList(),
    /** TTS voice hint for this face; empty when there is none. */
    val voiceHint: String = "",
) {
    /**
     * Every entry here leaves voiceHint at its empty default.
     */
    CLASSIC("classic", "Flora", "The original glowing eyes", listOf("flora", "default", "original")),
    MOCHI("mochi", "Mochi", "A squishy blob with rosy cheeks", listOf("blob", "kawaii")),
    BITBOT("bitbot", "Bitbot", "A retro LED robot", listOf("robot", "pixel", "retro", "led")),
    WHISKERS("whiskers", "Whiskers", "A curious little cat", listOf("cat", "kitty", "kitten")),
    PUFF("puff", "Puff", "A sleepy cloud ghost", listOf("ghost", "cloud")),
    STARRY("starry", "Starry", "Big sparkly anime eyes", listOf("anime", "sparkle", "sparkly")),
    PUMPKIN("pumpkin", "Pumpkin", "A little Halloween friend", listOf("halloween", "spooky", "jack o lantern")),
    BUTLER("butler", "Butler", "A dapper friend in a bow tie", listOf("gentleman", "dapper")),
    BUNNY("bunny", "Bunny", "Soft ears and a tiny pink nose", listOf("rabbit", "bun")),
    SPROUT("sprout", "Sprout", "A leafy little garden friend", listOf("plant", "leaf", "garden")),
    ORBIT("orbit", "Orbit", "Flowing circular signal waves", listOf("orbital", "circular wave", "halo")),
    SPECTRUM("spectrum", "Spectrum", "A radial electronic waveform", listOf("signal", "radial", "waveform"));

    companion object {
        /**
         * The fallback for unknown input in fromId.
         */
        val DEFAULT: FacePack = CLASSIC

        /**
         * The persisted string → a known pack, matching the id first, then the display name
         * or an alias. Null/empty/unknown all fall back to the default.
         */
        fun fromId(id: String?): FacePack {
            // Null becomes an empty string, which matches no id, name or alias, so it falls to
            // DEFAULT. For example, " Kitty " becomes "kitty", which fails the id pass and then
            // matches WHISKERS by alias.
            val normalized = id?.trim()?.lowercase().orEmpty()
            // The id pass runs over all entries first, so an exact id beats another entry's
            // display name or alias.
            return entries.firstOrNull { it.id == normalized }
                ?: entries.firstOrNull { it.displayName.lowercase() == normalized || normalized in it.aliases }
                ?: DEFAULT
        }
    }
}
