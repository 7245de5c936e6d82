package online.telderia.floravivo

/**
 * Filter that flags transcripts carrying no real utterance.
 *
 * Rule: a transcript is junk if, after cleaning and splitting, no matching token remains,
 * or every remaining token is a filler.
 */
object JunkTranscript {

    // Tokens that on their own carry no intent.
    private val FILLERS = setOf("", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "mm", "mmm", "", "", "", "", "",
        "")

    /** True when no token remains or every remaining token is a filler. */
    fun isJunk(said: String?): Boolean {
        val cleaned = (said ?: "").lowercase()
            .replace(Regex(""), " ")
        val tokens = cleaned.split(*charArrayOf()).map { it.trim(*charArrayOf()) }
            .filter { Regex("").containsMatchIn(it) }
        if (tokens.isEmpty()) return true
        return tokens.all { it in FILLERS }
    }
}
