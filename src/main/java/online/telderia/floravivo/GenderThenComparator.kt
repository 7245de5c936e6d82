package online.telderia.floravivo

/** Orders by a [primary] key, breaking ties so female voices sort before male before unknown. */
class GenderThenComparator<T>(
    private val primary: Comparator<T>, private val voice: Voice,
) : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        val base = primary.compare(first, second)
        if (base != 0) return base

        // The rank depends only on the voice name; any guess other than "female" or "male", null
        // included, ranks last.
        fun rank(a: android.speech.tts.Voice): Int = when (voice.guessGender(a.name)) {
            "female" -> 0
            "male" -> 1
            else -> 2
        }

        // Elements must be platform Voice objects, or a tie on the primary key throws
        // ClassCastException here.
        return compareValues(rank(first as android.speech.tts.Voice), rank(second as android.speech.tts.Voice))
    }
}
