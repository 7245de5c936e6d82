package online.telderia.floravivo

/**
 * Comparator that breaks ties by raw voice [name][android.speech.tts.Voice.getName], giving
 * a deterministic, alphabetical fallback ordering.
 */
class NameThenComparator<T>(
    private val primary: Comparator<T>,
) : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        val base = primary.compare(first, second)
        if (base != 0) return base
        // Elements must be platform Voice objects; a tie on the primary key with any other type
        // throws ClassCastException.
        return compareValues(
            (first as android.speech.tts.Voice).name,
            (second as android.speech.tts.Voice).name,
        )
    }
}
