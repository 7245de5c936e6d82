package online.telderia.floravivo

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * Per-face drawing state and helpers: the rig, clock-driven timing helpers, and small
 * caches for strokes and glow brushes.
 */
class FaceKit {
    var rig = FaceRig()
    var accent = Color(0xFF34E0E8)
    var blink = 1f
    var gazeX = 0f
    var gazeY = 0f
    var breathe = 0f
    val pixels = IntArray(11 * 15) // Reused pixel buffer

    // Reusable scratch paths.
    val pathA = Path()
    val pathB = Path()
    val pathC = Path()
    val pathD = Path()
    private val strokeWidths = FloatArray(STROKE_SLOTS)
    private val strokes = arrayOfNulls<Stroke>(STROKE_SLOTS)
    private var strokeCount = 0
    private var strokeNext = 0
    private var glowColorA: Color = Color.Unspecified
    private var glowBrushA: Brush? = null
    private var glowColorB: Color = Color.Unspecified
    private var glowBrushB: Brush? = null

    // Small cache of round strokes keyed by width.
    fun stroke(width: Float): Stroke {
        // Widths are matched by exact float equality, so 2f and 2.0001f take separate slots.
        for (i in 0 until strokeCount) if (strokeWidths[i] == width) return strokes[i]!!
        val s = Stroke(width = width, cap = StrokeCap.Round, join = StrokeJoin.Round)
        val slot = if (strokeCount < STROKE_SLOTS) {
            strokeCount++
            strokeCount - 1
        } else {
            // Pool full: overwrite slots round-robin.
            strokeNext.also { strokeNext = (it + 1) % STROKE_SLOTS }
        }
        strokeWidths[slot] = width
        strokes[slot] = s
        return s
    }

    // Caches the two most recently used glow brushes.
    fun glowBrush(c: Color): Brush {
        if (c == glowColorA) return glowBrushA!!
        if (c == glowColorB) return glowBrushB!!
        // Built at the origin with radius 1, so only the colour keys the cache and the caller
        // positions and scales it.
        val brush = Brush.radialGradient(
            0f to c,
            0.35f to c.copy(alpha = 0.45f),
            0.7f to c.copy(alpha = 0.12f),
            1f to c.copy(alpha = 0f),
            center = Offset.Zero, radius = 1f,
        )
        // Shift A into B first, so the previous colour still hits on the next call.
        glowColorB = glowColorA
        glowBrushB = glowBrushA
        glowColorA = c
        glowBrushA = brush
        return brush
    }

    // Periodic helpers driven by the rig clock.
    fun osc(periodMs: Long, phase: Float = 0f): Float =
        sin((rig.clockMs % periodMs).toFloat() / periodMs * 2f * PI.toFloat() + phase)

    fun loop01(periodMs: Long, offsetMs: Long = 0): Float =
        ((rig.clockMs + offsetMs) % periodMs).toFloat() / periodMs

    /**
     * The 0.04 floor keeps a closed eye drawable.
     */
    fun eyeOpen(): Float = (blink * rig.openness).coerceIn(0.04f, 1.35f)
    fun closeAmt(): Float = maxOf(rig.happy, rig.sleepy)

    // Effective gaze, damped by ponder and offset by the rig's look.
    fun gx(): Float = FaceMath.gaze(gazeX, rig.lookX, rig.ponder)
    fun gy(): Float = FaceMath.gaze(gazeY, rig.lookY, rig.ponder)

    // Upward bounce scaled by happiness.
    fun hop(s: Float, amount: Float): Float = -abs(osc(560)) * s * amount * rig.happy

    private companion object {
        const val STROKE_SLOTS = 16
    }
}
