package online.telderia.floravivo.face

/** Pure similarity math for owner matching. */
object MatchMath {
    /**
     * Owner similarity: the best core cosine or the best adaptive cosine less [adaptiveMargin],
     * whichever is higher. Returns -1f when there are no cosines at all.
     */
    fun grantSimilarity(
        coreCosines: List<Float>,
        adaptiveCosines: List<Float>,
        adaptiveMargin: Float,
    ): Float {
        // An adaptive match must beat a core match by the margin. Core 0.5, adaptive 0.6, margin
        // 0.15: 0.45 loses, so the result is 0.5.
        val coreMax = coreCosines.maxOrNull() ?: Float.NEGATIVE_INFINITY
        val adaptiveMax =
            adaptiveCosines
                .maxOrNull()
                ?.minus(adaptiveMargin) ?: Float.NEGATIVE_INFINITY
        val best = maxOf(coreMax, adaptiveMax)
        // -1 is the lowest cosine, so having no cosines never scores above a real match.
        if (best == Float.NEGATIVE_INFINITY) return -1f
        return best
    }
}
