package online.telderia.floravivo

import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Pure pixel rasterizer for Flora's face. It turns expression inputs (openness,
 * happiness, sleepiness, smile, blush, gaze, talk, ponder) into a [COLS] × [ROWS]
 * cell grid, drawn into a caller-owned buffer.
 */
internal object PixelFaceGrid {
    const val COLS = 15
    const val ROWS = 11

    // Eye columns and rows on the grid, mouth below them.
    const val LEFT_EYE_COL = 4
    const val RIGHT_EYE_COL = 10
    const val EYE_ROW = 4 // center row of the eyes
    const val MOUTH_ROW = 8

    /** Lowest row the eyes reach. */
    const val EYE_MAX_ROW = 6

    // Cell states.
    const val OFF = 0
    const val LIT = 1
    const val BLUSH = 2     // cheek flush
    const val HIGHLIGHT = 3 // eye glint

    /** Open-eye height in cells (1..5) for [openness]. */
    fun eyeRows(openness: Float): Int =
        (openness * (EYE_ROW_COUNT - 1)).roundToInt().coerceIn(1, EYE_ROW_COUNT)

    /**
     * Rasterize one frame into [out] (length [COLS] × [ROWS], row-major).
     *
     * @param openness eye openness, 0 = shut .. 1 = wide.
     * @param happy at 0.5 or more the eyes become ^ arcs.
     * @param sleepy at 0.5 or more the eyes droop shut and the mouth rests as a short line.
     * @param smile 0.25 or more draws a light smile, 0.75 or more a full smile.
     * @param blush at 0.6 or more two cheek flushes are drawn under the eyes.
     * @param gazeX -1 left .. 1 right.
     * @param gazeY -1 up .. 1 down.
     * @param talk above 0.02 the mouth animates as a bar meter instead of the rest shape.
     * @param ponder at 0.5 or more (when not talking or sleepy) the mouth cycles an ellipsis.
     * @param timeMs clock used to animate the talking mouth and the ellipsis.
     */
    fun compose(
        out: IntArray,
        openness: Float,
        happy: Float,
        sleepy: Float,
        smile: Float,
        blush: Float,
        gazeX: Float,
        gazeY: Float,
        talk: Float,
        ponder: Float,
        timeMs: Long,
    ) {
        require(out.size == COLS * ROWS) { "PixelFaceGrid needs ${COLS * ROWS} cells, got ${out.size}" }
        out.fill(OFF)

        if (blush >= 0.6f) {
            // cheek flush below each eye.
            set(out, 1, 6, BLUSH)
            set(out, 2, 6, BLUSH)
            set(out, 12, 6, BLUSH)
            set(out, 13, 6, BLUSH)
        }

        // Gaze in whole cells, clamped to one cell each way.
        val gazeCol = (gazeX * GAZE_RANGE).roundToInt().coerceIn(-1, 1)
        val gazeRow = (gazeY * GAZE_RANGE).roundToInt().coerceIn(-1, 1)

        // Sleepiness wins over happiness: a sleepy eye is a closed line, never an arc.
        val showSleepLine = sleepy >= 0.5f
        val showHappyArc = happy >= 0.5f && !showSleepLine
        for (eyeCol in EYE_COLS) {
            when {
                showSleepLine -> {
                    // closed, drooping eye.
                    set(out, eyeCol - 2, EYE_ROW + 1, LIT)
                    set(out, eyeCol + 2, EYE_ROW + 1, LIT)
                    set(out, eyeCol - 1, EYE_ROW + 2, LIT)
                    set(out, eyeCol, EYE_ROW + 2, LIT)
                    set(out, eyeCol + 1, EYE_ROW + 2, LIT)
                }
                showHappyArc -> {
                    // content ^ arc.
                    set(out, eyeCol, EYE_ROW - 1, LIT)
                    set(out, eyeCol - 1, EYE_ROW, LIT)
                    set(out, eyeCol + 1, EYE_ROW, LIT)
                    set(out, eyeCol - 2, EYE_ROW + 1, LIT)
                    set(out, eyeCol + 2, EYE_ROW + 1, LIT)
                }
                else -> {
                    val rows = eyeRows(openness)
                    val topRow = (EYE_ROW - rows / 2 + gazeRow).coerceIn(0, MOUTH_ROW - 1 - rows)
                    for (row in topRow until topRow + rows) {
                        for (col in eyeCol - 1 + gazeCol..eyeCol + 1 + gazeCol) {
                            set(out, col, row, LIT)
                        }
                    }
                    if (rows >= 3) {
                        set(out, eyeCol - 1 + gazeCol, topRow, HIGHLIGHT)
                    }
                }
            }
        }

        val mouthCols = LEFT_EYE_COL + 1..RIGHT_EYE_COL - 1
        when {
            talk > 0.02f -> {
                // Bar meter: each column swings with a time-keyed wave, the edge
                // columns damped.
                for (col in LEFT_EYE_COL..RIGHT_EYE_COL) {
                    val edge = if (col == LEFT_EYE_COL || col == RIGHT_EYE_COL) 0.7f else 1f
                    val wave = (sin(timeMs / 95.0 + col * 1.7).toFloat() * 0.45f + 0.55f) * talk * edge
                    val bars = (1 + (wave * 3.2f).toInt()).coerceIn(1, 4)
                    when (bars) {
                        1 -> set(out, col, MOUTH_ROW, LIT)
                        2 -> {
                            set(out, col, MOUTH_ROW, LIT)
                            set(out, col, MOUTH_ROW + 1, LIT)
                        }
                        3 -> {
                            set(out, col, MOUTH_ROW - 1, LIT)
                            set(out, col, MOUTH_ROW, LIT)
                            set(out, col, MOUTH_ROW + 1, LIT)
                        }
                        else -> for (row in MOUTH_ROW - 1 until ROWS) {
                            set(out, col, row, LIT)
                        }
                    }
                }
            }
            ponder >= 0.5f && !showSleepLine -> {
                // Thinking: a three-dot ellipsis that fills in over time.
                val dot = ((timeMs / ELLIPSIS_STEP_MS) % 4).toInt()
                if (dot >= 1) set(out, LEFT_EYE_COL + 1, MOUTH_ROW, LIT)
                if (dot >= 2) set(out, (LEFT_EYE_COL + RIGHT_EYE_COL) / 2, MOUTH_ROW, LIT)
                if (dot >= 3) set(out, RIGHT_EYE_COL - 1, MOUTH_ROW, LIT)
            }
            showSleepLine -> for (row in MOUTH_ROW .. MOUTH_ROW) {
                for (col in LEFT_EYE_COL + 2..RIGHT_EYE_COL - 2) set(out, col, row, LIT)
            }
            smile >= 0.75f -> {
                // Full smile.
                for (col in LEFT_EYE_COL..RIGHT_EYE_COL) set(out, col, MOUTH_ROW - 1, LIT)
                for (col in mouthCols) {
                    set(out, col, MOUTH_ROW, LIT)
                }
                for (col in LEFT_EYE_COL + 2..RIGHT_EYE_COL - 2) {
                    set(out, col, MOUTH_ROW + 1, LIT)
                }
            }
            smile >= 0.25f -> {
                // Light smile: a short line with raised corners.
                for (col in mouthCols) set(out, col, MOUTH_ROW, LIT)
                set(out, LEFT_EYE_COL, MOUTH_ROW - 1, LIT)
                set(out, RIGHT_EYE_COL, MOUTH_ROW - 1, LIT)
            }
            else -> for (row in MOUTH_ROW .. MOUTH_ROW) {
                for (col in mouthCols) set(out, col, row, LIT)
            }
        }
    }

    private fun set(out: IntArray, col: Int, row: Int, v: Int) {
        if (col !in 0 until COLS || row !in 0 until ROWS) return
        out[row * COLS + col] = v
    }

    private val EYE_COLS = intArrayOf(LEFT_EYE_COL, RIGHT_EYE_COL)

    /** Full open-eye height in cells. */
    private const val EYE_ROW_COUNT = 5

    /** Scale from gaze input to cell offset. */
    private const val GAZE_RANGE = 1.2f

    /** Milliseconds per step of the ponder ellipsis. */
    private const val ELLIPSIS_STEP_MS = 320L
}
