package online.telderia.floravivo.memory

import java.util.Locale

/**
 * Normalizacja tekstu faktu do klucza używanego przy dedupe.
 */
object FactNormalizer {

    // znaki wycinane z brzegów klucza zamiast Java trim()
    private const val EDGE = ".,;:!…\"'()[]{} "

    // odmiany apostrofów i cudzysłowów sprowadzane do ASCII
    private val SINGLE_QUOTES = Regex("[‘’‚‛′ʼ`´＇]")
    private val DOUBLE_QUOTES = Regex("[“”„‟″«»＂]")
    private val WHITESPACE = Regex("""[\s\p{Z}]+""")

    fun key(text: String): String {
        if (text.isBlank()) return ""
        // Upper- then lower-casing folds variants a single lowercase misses: "Straße" and
        // "STRASSE" both become "strasse".
        var s = text
            .uppercase(Locale.ROOT)
            .lowercase(Locale.ROOT)
        s = SINGLE_QUOTES.replace(s, "'")
        s = DOUBLE_QUOTES.replace(s, "\"")
        // Whitespace is collapsed first, so the edge set only needs a plain space.
        return WHITESPACE.replace(s, " ").trimEdges()
    }

    private fun String.trimEdges(): String {
        var first = 0
        var last = length
        while (first < last && this[first] in EDGE) {
            // pojedyncza kropka przed cyfrą (np. ".5") zostaje jako część liczby
            val c = this[first]
            // Only a dot not preceded by another dot survives before a digit: ".5" and " .5" keep
            // ".5", but "..5" trims to "5".
            if (c == '.' && last > first + 1 && this[first + 1].isDigit() &&
                (first == 0 || this[first - 1] != '.')) break
            first++
        }
        while (last > first && this[last - 1] in EDGE) {
            last--
        }
        return substring(first, last)
    }

    /** Bez niepustego klucza nie ma tożsamości. */
    fun sameFact(a: String, b: String): Boolean {
        val ka = key(a)
        // Two blank texts are never the same fact.
        return ka.isNotEmpty() && ka == key(b)
    }
}
