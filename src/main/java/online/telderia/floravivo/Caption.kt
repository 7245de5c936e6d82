package online.telderia.floravivo

/**
 * Caption span selection. An empty text or an empty range yields [NONE].
 */
object Caption {
    data class Span(val start: Int, val end: Int) {
        /**
         * Reversed spans also count as empty.
         */
        val isEmpty: Boolean get() = end <= start
    }

    val NONE = Span(0, 0)

    /** Span within [text], clamped; [NONE] when there is none. */
    fun clampRange(text: String, start: Int, end: Int): Span {
        if (text.isEmpty()) return NONE
        val a = start.coerceIn(0, text.length)
        val b = end.coerceIn(0, text.length)
        // Reversed or collapsed ranges give NONE, e.g. (5, 2) after clamping.
        return if (b <= a) NONE else Span(a, b)
    }
}
