package online.telderia.floravivo.face

import android.graphics.Bitmap
import kotlin.math.sqrt

/**
 * Landmark-free quality triage for face crops and frames: a model-free
 * backstop against dark/low-contrast frames and blur.
 *
 * Uses ITU-R BT.601 luma and Laplacian variance.
 */
object FaceQuality {

    // Default per-face floors.
    const val MIN_MEAN_LUMA = 65f
    const val MIN_STD_LUMA = 18f
    const val MIN_BLUR_VAR = 12f

    // Relaxed luma pair: a frame also passes with a lower mean if its
    // contrast is high (mean >= 44 AND std >= 38).
    const val RELAXED_MEAN_LUMA = 44f
    /**
     * With these defaults, mean 50 and std 40 passes through the relaxed pair, while mean 50 and
     * std 20 fails both gates.
     */
    const val HIGH_CONTRAST_STD_LUMA = 38f

    data class Stats(val meanLuma: Float, val stdLuma: Float) {
        /** Strict gate OR the relaxed-mean + high-contrast fallback. */
        fun passes(
            minMean: Float,
            minStd: Float,
            relaxedMean: Float = RELAXED_MEAN_LUMA,
            highStd: Float = HIGH_CONTRAST_STD_LUMA,
        ): Boolean {
            val strict = meanLuma >= minMean && stdLuma >= minStd
            val robust = meanLuma >= relaxedMean && stdLuma >= highStd
            return strict || robust
        }
    }

    /**
     * Mean + std of luma over a fixed ~24×24 sample grid across the bitmap,
     * so the cost does not grow with bitmap size. Luma uses ITU-R BT.601.
     */
    fun analyse(bmp: Bitmap): Stats {
        val w = bmp.width
        val h = bmp.height
        // Zero stats fail any positive floor, so an empty bitmap is never well lit.
        if (w <= 0 || h <= 0) return Stats(0f, 0f)
        // A width of 240 gives step 10 and 24 columns; a width below 24 gives step 1, sampling
        // every pixel.
        val stepX = (w / GRID).coerceAtLeast(1)
        val stepY = (h / GRID).coerceAtLeast(1)

        var n = 0
        var sum = 0.0
        var sumSq = 0.0
        var y = 0
        while (y < h) {
            var x = 0
            while (x < w) {
                val px = bmp.getPixel(x, y)
                val r = (px shr 16) and 0xFF
                val g = (px shr 8) and 0xFF
                val b = px and 0xFF
                // Alpha is ignored, and each channel is 0..255, so luma stays in 0..255.
                val luma = 0.299 * r + 0.587 * g + 0.114 * b
                sum += luma
                sumSq += luma * luma
                n++
                x += stepX
            }
            y += stepY
        }
        if (n == 0) return Stats(0f, 0f)
        val mean = sum / n
        // Population variance from E[X^2].
        val varc = sumSq / n - mean * mean
        // Rounding in sumSq/n − mean² can leave a tiny negative value, which is clamped to 0
        // before sqrt.
        val std = if (varc > 0.0) sqrt(varc) else 0.0
        return Stats(mean.toFloat(), std.toFloat())
    }

    /** True iff [bmp] passes the luma gate; defaults are the per-face floors. */
    fun isWellLit(bmp: Bitmap, minMean: Float = MIN_MEAN_LUMA, minStd: Float = MIN_STD_LUMA): Boolean {
        return analyse(bmp).passes(minMean, minStd)
    }

    /**
     * Variance of a 4-neighbour Laplacian over a coarse ~24×24 luma grid —
     * a standard sharpness proxy. Higher = more in-focus edges.
     */
    fun blurVariance(bmp: Bitmap): Float {
        val w = bmp.width
        val h = bmp.height
        // Returning 0 makes such a bitmap fail isSharpEnough for any positive floor.
        if (w <= 2 || h <= 2) return 0f
        val stepX = (w / GRID).coerceAtLeast(1)
        val stepY = (h / GRID).coerceAtLeast(1)

        // Luma grid over the sampled lattice.
        val cols = (w - 1) / stepX + 1
        val rows = (h - 1) / stepY + 1
        if (cols < 3 || rows < 3) return Float.MAX_VALUE // too small to judge — don't block
        val luma = Array(rows) { FloatArray(cols) }
        var py = 0
        var ry = 0
        while (py < h && ry < rows) {
            var px = 0
            var cx = 0
            while (px < w && cx < cols) {
                val c = bmp.getPixel(px, py)
                luma[ry][cx] = 0.299f * ((c shr 16) and 0xFF) +
                    0.587f * ((c shr 8) and 0xFF) +
                    0.114f * (c and 0xFF)
                cx++; px += stepX
            }
            ry++; py += stepY
        }

        var sum = 0.0
        var sumSq = 0.0
        var n = 0
        // Border samples lack a neighbour on one side, so only (rows−2)×(cols−2) interior points
        // count.
        for (r in 1 until rows - 1) {
            for (c in 1 until cols - 1) {
                // A flat area gives 0. One sample of 200 among neighbours of 100 gives 400 − 800 =
                // −400.
                val lap = luma[r - 1][c] + luma[r + 1][c] + luma[r][c - 1] + luma[r][c + 1] -
                    4f * luma[r][c]
                sum += lap
                // The value is widened before squaring, so the sum of squares accumulates in
                // double.
                sumSq += lap * lap.toDouble()
                n++
            }
        }
        if (n == 0) return Float.MAX_VALUE
        val mean = sum / n
        val varc = sumSq / n - mean * mean
        return if (varc > 0.0) varc.toFloat() else 0f
    }

    /** True iff [bmp]'s blur variance reaches [minBlurVar]. */
    fun isSharpEnough(bmp: Bitmap, minBlurVar: Float = MIN_BLUR_VAR): Boolean = blurVariance(bmp) >= minBlurVar

    private const val GRID = 24
}
