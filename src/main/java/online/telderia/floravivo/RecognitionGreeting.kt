package online.telderia.floravivo

/**
 * Turns a heard name into a short greeting line, or null when there is no
 * usable name.
 */
object RecognitionGreeting {

    /**
     * A null name gives no greeting; the trim comes first, so spaces around the name do not count
     * towards the length limit.
     */
    fun named(name: String?): String? {
        val heard = name?.trim() ?: return null
        // A name that may be echoed back is short and made of name
        // characters; anything else (a sentence, a number, a role word) is
        // treated as "no name" rather than repeated aloud.
        if (heard.length !in 2..60) return null
        // The first character must be a letter, and later ones may also be spaces, apostrophes or
        // hyphens, so "Anne-Marie" passes and "R2" fails.
        if (!heard.matches(Regex("[\\p{L}][\\p{L} '’\\-]*"))) return null
        // The check is made on the lowercased name, so "Owner" and "MY OWNER" are rejected too.
        if (heard.lowercase() in setOf("owner", "my owner", "the owner", "visitor", "unknown", "person", "cat", "dog")) return null
        return "Hi $heard."
    }

    /**
     * A recognition may volunteer a greeting only when no face, no
     * recognised owner and no known speaker is present.
     */
    fun allowsVolunteered(facePresent: Boolean, ownerRecognised: Boolean, knownPresent: Boolean): Boolean =
        !facePresent && !ownerRecognised && !knownPresent
}
