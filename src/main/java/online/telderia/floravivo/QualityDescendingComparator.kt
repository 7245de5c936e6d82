package online.telderia.floravivo

/** Breaks ties of [primary] by voice quality, highest first. */
class QualityDescendingComparator<T>(
    private val primary: Comparator<T>,
) : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        val base = primary.compare(first, second)
        if (base != 0) return base
        // Second is passed before first, so higher quality values sort earlier.
        return compareValues((second as android.speech.tts.Voice).quality, (first as android.speech.tts.Voice).quality)
    }
}
