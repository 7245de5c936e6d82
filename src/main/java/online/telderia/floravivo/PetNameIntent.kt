package online.telderia.floravivo

import java.util.Locale

/**
 * Detects the user naming a pet ("the orange cat's name is Clover", or
 * "his name is Beans" right after a reply that mentions exactly one cat or
 * dog). Humans, ambiguous counts and other species are left out.
 */
object PetNameIntent {
    data class Teach(val species: String, val name: String) {
        val fact: String get() = "The user has a $species named $name."
    }

    /**
     * With the default replyAgeMs the pronoun form never matches, since Long.MAX_VALUE is outside
     * the 90-second window.
     */
    fun parse(text: String, recentReply: String? = null, replyAgeMs: Long = Long.MAX_VALUE): Teach? {
        // "  My cat's  name is Clover!! " becomes "My cat's name is Clover".
        val t = text.trim().trimEnd('.', '!').replace(Regex("\\s+"), " ")
        val lead = "(?:(?:okay|ok|please)\\s+)?(?:remember(?:\\s+that)?\\s+)?"
        val explicit = Regex(
            "^$lead(?:(?:my|our|the|this|that)\\s+)?" +
                "(?:(?:white|gray|grey|black|orange|calico|tabby|ginger|new|other)\\s+){0,3}" +
                "(cat|kitten|dog|puppy)(?:['’]s)?\\s+" +
                "(?:name is|is (?:named|called))\\s+(.+)$",
            RegexOption.IGNORE_CASE,
        ).matchEntire(t)
        val species: String
        val rawName: String
        if (explicit != null) {
            species = explicit.groupValues[1]
            rawName = explicit.groupValues[2]
        } else {
            val pronoun = Regex("^$lead(?:her|his|its) name is\\s+(.+)$", RegexOption.IGNORE_CASE)
                .matchEntire(t) ?: return null
            // The reply must be 0 to 90,000 ms (90 seconds) old; a negative age is rejected too.
            if (replyAgeMs !in 0..90_000) return null
            val reply = recentReply?.takeIf { it.isNotBlank() } ?: return null
            if (ambiguous.containsMatchIn(reply)) return null
            // The reply must mention exactly one pet word.
            val mentions = Regex("\\b(cat|kitten|dog|puppy)\\b", RegexOption.IGNORE_CASE)
                .findAll(reply).toList()
            // Plurals such as "cats" fail the word boundaries and aren't counted here.
            if (mentions.size != 1) return null
            species = canonical(mentions.single().value)
            rawName = pronoun.groupValues[1]
        }
        // Spelled-out names ("B E A N S", "B-e-a-n-s") are joined up.
        val spaced = rawName.matches(Regex("[A-Za-z](?:[ -]+[A-Za-z]){1,39}"))
        val name = if (spaced) rawName.replace(Regex("[ -]"), "") else rawName
        // 2 to 40 characters starting with a letter; spaces aren't allowed, so multi-word names
        // return null.
        if (!name.matches(Regex("[\\p{L}][\\p{L}'’-]{1,39}"))) return null
        if (name.lowercase(Locale.ROOT) in setOf("unknown", "nothing", "something", "secret")) return null
        // Species is folded again because the explicit form keeps "kitten" or "puppy". "CLOVER"
        // becomes "Clover".
        return Teach(canonical(species), name.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) })
    }

    private fun canonical(species: String): String =
        if (species.lowercase(Locale.ROOT) in setOf("cat", "kitten")) "cat" else "dog"

    private val ambiguous = Regex(
        "\\b(?:two|three|four|both|several|many)\\s+(?:cats|kittens|dogs|puppies)\\b" +
            "|\\b(?:person|people|woman|man|girlfriend|boyfriend|wife|husband|daughter|son|" +
            "mother|father|sister|brother|flora)\\b",
        RegexOption.IGNORE_CASE,
    )
}
