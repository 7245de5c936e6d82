package online.telderia.floravivo

/** Breaks ties of [thenByDescending] by voice quality, highest first. */
class QualityDescendingComparator<T>(
    private val thenByDescending: Comparator<T>,
) : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        val base = thenByDescending.compare(first, second)
        if (base != 0) return base
        // Second is passed before first, so higher quality values sort earlier.
        return compareValues((second as android.speech.tts.Voice).quality, (first as android.speech.tts.Voice).quality)
    }
}
