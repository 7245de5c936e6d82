package online.telderia.floravivo.phonedata

import java.text.Normalizer
import java.util.Locale

/**
 * Contact matching for spoken names: resolves a name to a phone number or
 * e-mail address, and picks one of several offered names.
 *
 * Pure — the rows are read from the provider elsewhere.
 */
object ContactLookup {

    /** One contact data row, as the provider reports it. */
    data class Row(
        val contactId: Long,
        /** The name exactly as the phone book has it. */
        val name: String,
        /** The number or address exactly as stored. */
        val value: String,
        val kind: Field = Field.PHONE,
    )

    enum class Field { PHONE, EMAIL }

    /**
     * Found the person; [values] are the distinct ways to reach them (capped).
     * Ambiguous carries the distinct names that matched equally well (capped).
     */
    sealed class Result {
        data class Found(
            val name: String,
            val values: List<String>,
            val more: Boolean = false,
        ) : Result()

        data class Ambiguous(val names: List<String>, val more: Boolean = false) : Result()
        data object None : Result()
    }

    /**
     * Combining marks left by NFKD decomposition, and runs of anything that is
     * not a letter or a digit.
     */
    private val MARKS = Regex("\\p{M}+")
    /**
     * Runs collapse to one space, so after trim the split leaves only empty strings, and those are
     * filtered out.
     */
    private val NOT_WORD = Regex("[^\\p{L}\\p{N}]+")

    /**
     * Letters Unicode does NOT decompose, folded to a plain spelling so that
     * Łukasz matches Lukasz. Applied after lowercasing, so only the lower-case
     * forms are listed.
     */
    private val FOLD = mapOf(
        'ł' to "l",
        'ø' to "o",
        'đ' to "d",
        'ð' to "d",
        'ħ' to "h",
        'ı' to "i",
        'ŧ' to "t",
        'æ' to "ae",
        'œ' to "oe",
        'ß' to "ss",
        'þ' to "th",
    )

    /** Ordinal words ("the second one"), mapped to a zero-based position in the offered list. */
    private val ORDINALS = mapOf(
        "first" to 0, "1st" to 0, "1" to 0,
        "second" to 1, "2nd" to 1, "two" to 1, "2" to 1,
        "third" to 2, "3rd" to 2, "three" to 2, "3" to 2,
        "fourth" to 3, "4th" to 3, "four" to 3, "4" to 3,
        "fifth" to 4, "5th" to 4, "five" to 4, "5" to 4,
    )

    /** Padding words that carry no part of a name in a spoken choice. */
    private val FILLER = setOf(
        "the", "one", "i", "mean", "its", "it", "s", "is", "please",
        "number", "that", "this", "call", "for", "ill", "take",
    )

    /** Most names offered when a match is ambiguous. */
    const val MAX_CHOICES = 5
    const val MAX_ROWS = 3000
    const val MAX_TEXT = 60
    /** Most ways to reach one person that are returned. */
    const val MAX_VALUES = 3

    /** The accent-folded, lower-case words of [text]. */
    internal fun words(text: String): List<String> =
        Normalizer.normalize(text, Normalizer.Form.NFKD)
            .replace(MARKS, "")
            .lowercase(Locale.ROOT)
            .map { FOLD[it] ?: it.toString() }.joinToString("").replace(NOT_WORD, " ")
            .trim()
            .split(' ')
            .filter { it.isNotEmpty() }

    /**
     * The word of a spoken name to search with: its longest word, if that is
     * at least two characters long.
     */
    fun searchWord(spoken: String): String? =
        words(spoken).maxByOrNull { it.length }?.takeIf { it.length >= 2 }

    /**
     * The shape of a match:
     *  3 — the words of the name are exactly the words said;
     *  2 — every said word is a whole word of the name, in any order;
     *  1 — as 2, but at least one said word only begins a word of the name;
     *  0 — no match.
     */
    private fun score(query: List<String>, name: String): Int {
        val target = words(name)
        if (query.isEmpty() || target.isEmpty()) return 0
        // The same words in the same order. "Smith John" against "John Smith" falls through and
        // scores 2.
        if (target == query) return 3
        // Each said word uses up one word of the name: an exact match first,
        // otherwise the first word it begins.
        val rest = target.toMutableList()
        var strict = true
        for (w in query) {
            // Said words are taken in order, and each takes the first unused exact word it finds.
            val i = rest.indexOf(w)
            if (i >= 0) { rest.removeAt(i); continue }
            strict = false
            // For "jo smith", "jo" begins "john" in "John Smith", so the score is 1. "smith john"
            // scores 2.
            val prefix = rest.indexOfFirst { it.startsWith(w) }
            if (prefix >= 0) rest.removeAt(prefix) else return 0
        }
        return if (strict) 2 else 1
    }

    data class Candidates(val rows: List<Row>, val incomplete: Boolean)

    /**
     * Match [spoken] against the [rows] of kind [field].
     *
     * Only the best score counts. Matching rows that share one normalised name
     * are one person and give [Result.Found] with that person's distinct
     * values; several different names give [Result.Ambiguous].
     */
    fun resolve(
        spoken: String,
        rows: List<Row>,
        field: Field,
        callingCode: String? = null,
    ): Result {
        val query = words(spoken)
        // Nothing is searched unless some word has at least two characters.
        if (query.none { it.length >= 2 }) return Result.None
        /**
         * Rows of the other kind or with a blank value never match.
         */
        val scored = rows.filter { it.kind == field && it.value.isNotBlank() }
            .map { it to score(query, it.name) }
            .filter { it.second > 0 }
        if (scored.isEmpty()) return Result.None
        /**
         * Only the top tier counts, so one exact match beats any number of prefix matches.
         */
        val best = scored.maxOf { it.second }
        val names = scored.filter { it.second == best }.map { it.first }
        // Group by the normalised name: one person saved several times is one
        // name with several values, not several names to choose between.
        val byName = names.groupBy { words(it.name).joinToString(" ") }
        if (byName.size > 1) {
            // Each name is the first row's spelling for its group. Sorting keeps the order stable,
            // and pick counts its ordinals in this order.
            val choices = byName.values.map { CalendarRules.clean(it.first().name, MAX_TEXT) }.distinct().sorted()
            return Result.Ambiguous(
                choices.take(MAX_CHOICES),
                more = choices.size > MAX_CHOICES,
            )
        }
        /**
         * scored is not empty, so there is exactly one group here.
         */
        val group = byName.values.first()
        // Values that are the same number or address written differently count once.
        val vals = group.map { it.value.trim() }
            .distinctBy { sameKey(field, it, callingCode) }
        return Result.Found(
            CalendarRules.clean(group.first().name, MAX_TEXT),
            vals.take(MAX_VALUES).map { CalendarRules.clean(it, MAX_TEXT) },
            more = vals.size > MAX_VALUES,
        )
    }

    /**
     * A comparison key for a phone number, so that two ways of writing the
     * same number match: digits only, with a number written with "+" or "00",
     * or with a trunk 0 when [callingCode] is known, turned into its
     * international form.
     */
    internal fun phoneKey(value: String, callingCode: String?): String {
        val v = value.trim()
        // Text that is not a plain number compares as folded text.
        if (v.any { it.isLetter() } || v.any { it in "*#;," }) {
            return "t:" + v.lowercase().replace(Regex("\\s+"), " ")
        }
        val digits = v.filter { it.isDigit() }
        // Fewer than five digits, as in a short code, compares as text.
        if (digits.length < 5) return "t:" + v.lowercase()
        return when {
            v.startsWith("+") -> "+$digits"
            // "00" is tested before a lone trunk 0: with code "27", "0027 12 345" would otherwise
            // become "+27027...".
            digits.startsWith("00") -> "+${digits.drop(2)}"
            // With code "27", "012 345 6789" gives "+27123456789", the same key as "+27 12 345
            // 6789".
            digits.startsWith("0") && callingCode != null -> "+$callingCode${digits.drop(1)}"
            else -> "n:$digits"
        }
    }

    /** Equal keys are the same way to reach a person, differently written. */
    internal fun sameKey(kind: Field, value: String, callingCode: String? = null): String =
        when (kind) {
            Field.PHONE -> phoneKey(value, callingCode)
            // The whole address is lower-cased, local part included.
            Field.EMAIL -> "e:${value.trim().lowercase()}"
        }

    /**
     * The calling code of a region whose numbers are written with a leading
     * trunk 0 standing for it, or null for any other region.
     */
    fun callingCodeFor(region: String?): String? =
        region?.trim()?.uppercase()?.let { TRUNK_ZERO_CODES[it] }

    private val TRUNK_ZERO_CODES = mapOf(
        "ZA" to "27", "GB" to "44", "AU" to "61", "NZ" to "64",
        "DE" to "49", "FR" to "33", "NL" to "31", "IE" to "353",
        "IN" to "91", "NG" to "234", "KE" to "254", "ZW" to "263",
        "ZM" to "260", "NA" to "264", "TZ" to "255", "UG" to "256",
        "GH" to "233",
    )

    /**
     * Choose one of [names] from what was [said] — by ordinal first, then by
     * name using the same matcher as [resolve] ([score]). Several matching
     * names are no choice.
     */
    fun pick(said: String, names: List<String>): String? {
        val words = words(said)
        if (words.isEmpty() || names.isEmpty()) return null

        // An ordinal counts only when the answer is nothing but ordinals and
        // filler words, and at most three of them.
        val ordinal = if (words.size <= 3 && words.all { it in ORDINALS || it in FILLER })
            // In "the second one", "one" is filler, so the choice is index 1. The first ordinal
            // wins.
            words.firstNotNullOfOrNull { ORDINALS[it] } else null
        // An ordinal past the end of the list chooses nothing.
        if (ordinal != null) return names.getOrNull(ordinal)

        // Filler is dropped before name matching, so "call Anna please" is matched as "anna".
        val meaningful = words.filter { it !in FILLER }
        if (meaningful.isEmpty()) return null
        val hits = names.filter { score(meaningful, it) > 0 }
        // Two or more matching names give null, as does no match.
        return hits.singleOrNull()
    }
}
