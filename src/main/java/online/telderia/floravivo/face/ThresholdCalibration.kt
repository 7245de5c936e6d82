package online.telderia.floravivo.face

import kotlin.math.min
import kotlin.ranges.coerceIn

/**
 * One-shot calibration of the cosine-match threshold from the enrollment
 * shot set. All constants live here rather than as UI-layer literals.
 */
object ThresholdCalibration {
    /** Threshold used when the set can't be calibrated; also the upper bound
     *  of every calibrated value. */
    const val DEFAULT_THRESHOLD = 0.66f

    /** Lower bound of the clamped per-set value. */
    const val FLOOR = 0.55f

    /** Upper bound of the clamped per-set value. */
    const val CEILING = 0.74f

    /** Margin kept under the set's smallest pairwise cosine. */
    const val SAFETY_PAD = 0.10f

    /**
     * When calibrated is false, threshold is the default and the other statistics are zero.
     */
    data class Calibration(
        val threshold: Float,
        val calibrated: Boolean,
        val genuineMin: Float,
        val genuineMean: Float,
        val pairCount: Int,
    )

    /** All C(n,2) pairwise cosines of the shot set. */
    fun pairwiseCosines(shots: List<FloatArray>): List<Float> {
        if (shots.size < 2) return emptyList()
        /**
         * n shots give n(n-1)/2 pairs; for example, 5 shots give 10.
         */
        val out = ArrayList<Float>(shots.size * (shots.size - 1) / 2)
        for (i in shots.indices) {
            // Starting j after i counts each unordered pair once and skips self-pairs.
            for (j in i + 1 until shots.size) {
                out.add(FaceEmbedder.cosine(shots[i], shots[j]))
            }
        }
        return out
    }

    /**
     * Threshold for the set: the smallest pairwise cosine minus [safetyPad],
     * clamped to [floor]..[ceiling], and never above [defaultThreshold].
     * Fewer than two shots give no pairs: [defaultThreshold] with
     * calibrated=false.
     */
    fun calibrate(
        shots: List<FloatArray>,
        defaultThreshold: Float = DEFAULT_THRESHOLD,
        floor: Float = FLOOR,
        ceiling: Float = CEILING,
        safetyPad: Float = SAFETY_PAD,
    ): Calibration {
        val cosines = pairwiseCosines(shots)
        if (cosines.isEmpty()) return Calibration(defaultThreshold, calibrated = false, 0f, 0f, 0)
        // Cannot throw here, since an empty list returned above.
        val minOrThrow = cosines.min()
        val mean = cosines.sum() / cosines.size
        // For example, a minimum of 0.82 gives 0.72, and a minimum of 0.60 gives 0.50, which is
        // raised to 0.55. coerceIn throws if floor is above ceiling.
        val coverage = (minOrThrow - safetyPad).coerceIn(floor, ceiling)
        return Calibration(
            threshold = min(coverage, defaultThreshold),
            calibrated = true,
            genuineMin = minOrThrow,
            genuineMean = mean,
            pairCount = cosines.size,
        )
    }
}
