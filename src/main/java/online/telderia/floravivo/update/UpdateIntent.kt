/*
 * Turns free text into a command by normalizing it and then matching it exactly against a fixed
 * list of phrases.
 */
package online.telderia.floravivo.update

/** Requests the controller may answer; anything else parses to null. */
object UpdateIntent {
    enum class Command { CHECK, INSTALL, CONFIRM }

    fun parse(text: String): Command? {
        // Worked case: "Hey Flora, please check for updates?" is lowercased, its punctuation
        // becomes spaces and runs of spaces collapse. The leading "hey flora please" is then
        // stripped, leaving "check for updates".
        val n =
            text
                .lowercase()
                .replace(Regex("[?!.,]"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
                // strip any chain of leading addressing phrases
                .replace(Regex("^(?:(?:hey flora|flora|please|can you|could you|will you) )+"), "")
                .removeSuffix(" please")
        // The match is exact, so any extra word, such as a trailing "now", parses to null.
        return when (n) {
            "check your updates",
            "check for updates",
            "is there an update",
            "are you up to date",
            "check for an update",
            "do you have an update",
            "is there an update for you",
            -> Command.CHECK

            "update flora",
            "download your update",
            "install your update",
            "update to the latest version",
            "update yourself",
            "get your latest update",
            -> Command.INSTALL

            "continue your update",
            "confirm your update",
            -> Command.CONFIRM

            else -> null
        }
    }
}
