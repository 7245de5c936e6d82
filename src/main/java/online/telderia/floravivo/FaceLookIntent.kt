/*
 * Parses a spoken command into listing face styles, asking for the current one, or switching to a
 * FacePack, and returns null for anything else.
 */
package online.telderia.floravivo

object FaceLookIntent {
    /**
     * The lazy group plus the optional " face" suffix means "change your face to the mochi face"
     * captures "mochi".
     */
    private val CHANGE = Regex("""^(?:change|switch) (?:your|the) (?:face|look) to (?:the )?(.+?)(?: face)?$""")
    private val SHOW = Regex("""^(?:use|put on|show me) (?:the )?(.+?) face$""")
    private val LIST = setOf("list your faces", "show me your faces", "what faces do you have", "what face styles do you have")
    private val CURRENT = setOf("which face are you using", "what face are you using", "what is your current face")

    sealed class Command {
        data object ListStyles : Command()
        data object CurrentStyle : Command()
        data class Change(val pack: FacePack) : Command()
    }
    /**
     * Text is normalised before any match. For example, "Hey Flora, please use the cat face!"
     * becomes "hey flora please use the cat face". Each prefix is then removed at most once, in
     * order, which leaves "use the cat face".
     */
    fun parse(text: String): Command? {
        val normalized = text.lowercase()
            .replace(Regex("[?!.,]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .removePrefix("hey flora ")
            .removePrefix("flora ")
            .removePrefix("please ")
            .removeSuffix(" please")
        if (normalized in LIST) return Command.ListStyles
        if (normalized in CURRENT) return Command.CurrentStyle
        // CHANGE is tried before SHOW, and a text matching neither returns null.
        val requested = CHANGE.matchEntire(normalized)?.groupValues?.get(1)
            ?: SHOW.matchEntire(normalized)?.groupValues?.get(1)
            ?: return null
        // Matches by id, display name or alias, with the first entry in declaration order winning.
        // For example, "cat" resolves to WHISKERS through its alias. An unknown name returns null
        // rather than a default.
        val pack = FacePack.entries.firstOrNull {
            it.id == requested || it.displayName.lowercase() == requested || requested in it.aliases
        } ?: return null
        return Command.Change(pack)
    }
}
