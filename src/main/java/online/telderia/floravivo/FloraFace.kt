package online.telderia.floravivo

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import kotlin.math.sin

/**
 * Flóra Vivo's procedurally-drawn face. Two rendering paths:
 *  - FacePack.CLASSIC: the Canvas face drawn by [drawFlora].
 *  - everything else: the vector packs, drawn through FaceKit
 *    with FaceRig's motion underneath.
 *
 * The always-alive motion layer (breathing, blink, head tilt, saccadic
 * wander, gaze, mood) is advanced by one frame loop and read by the
 * Canvas drawing as plain state reads.
 */
private const val GAZE_FOLLOW_TAU_MS = 130f  // active look-at easing
/**
 * Easing time constants in milliseconds; a smaller value makes the pupils settle faster.
 */
private const val GAZE_IDLE_TAU_MS = 420f    // calm wander easing

/**
 * Accent color of the face's eyes for the given mood.
 */
fun faceAccent(
    mood: Mood,
    personaColor: Long,
    faceColor: FaceColor = FaceColor.DEFAULT,
): Color = moodColor(mood, personaColor, faceColor)

/**
 * Resolves the eye color from the face color setting:
 * AUTOMATIC keeps the per-mood tints (fixed blue for THINKING,
 * fixed warm tone for HAPPY); any other face color only
 * brightens while listening and dims while resting.
 */
private fun moodColor(
    mood: Mood,
    personaColor: Long,
    faceColor: FaceColor,
): Color {
    val base = Color(faceColor.resolve(personaColor))
    return if (faceColor != FaceColor.AUTOMATIC) {
        when (mood) {
            Mood.LISTENING -> brighten(base, 1.12f)
            Mood.RESTING -> dim(base, 0.45f)
            else -> base
        }
    } else {
        when (mood) {
            // IDLE/SPEAKING keep the persona base — the signature color
            Mood.IDLE, Mood.SPEAKING -> base
            Mood.LISTENING -> {
                brighten(base, 1.12f)
            }
            Mood.THINKING -> Color(0xFF7AA8FF) // soft, pensive blue (fixed)
            Mood.RESTING -> dim(base, 0.45f) // signature, gently sleeping
            Mood.HAPPY -> Color(0xFFFFD56B) // sunny (fixed)
        }
    }
}

/**
 * Each channel is clamped to [0,1]: 0.95 * 1.12 = 1.064 becomes 1. Alpha is left unchanged.
 */
private fun brighten(c: Color, factor: Float): Color = Color(
    red = (c.red * factor).coerceIn(0f, 1f),
    green = (c.green * factor).coerceIn(0f, 1f),
    blue = (c.blue * factor).coerceIn(0f, 1f),
    alpha = c.alpha,
)

/**
 * @param gazeTarget where the pupils look. CENTER leaves the
 *  self-driven saccadic wander; anything else eases the pupils over.
 * @param personaColor the persona's accent, resolved through faceColor
 *  and tinted by mood.
 * @param personaEnergy the persona's motion tempo, clamped to 0.4..2.2.
 * @param dimFactor screen dimming, clamped to 0.5..1.
 */
@Composable
fun FloraFace(
    mood: Mood,
    speaking: Boolean,
    modifier: Modifier = Modifier,
    gazeTarget: GazeMath.Target = GazeMath.Target.CENTER,
    personaColor: Long = 0xFF34E0E8,
    personaEnergy: Float = 1f,
    dimFactor: Float = 1f,
    facePack: FacePack = FacePack.DEFAULT,
    faceColor: FaceColor = FaceColor.DEFAULT,
) {
    // Dimming never goes below half brightness.
    val alpha = dimFactor.coerceIn(0.5f, 1f)
    val infinite = rememberInfiniteTransition(label = "flora")

    // The tempo is bounded, so an extreme persona value cannot stall or race the idle motion.
    val energy = personaEnergy.coerceIn(0.4f, 2.2f)
    // live inputs for the frame loop, so it is never restarted
    val liveGazeTarget by rememberUpdatedState(gazeTarget)
    val liveSpeaking by rememberUpdatedState(speaking)
    val liveEnergy by rememberUpdatedState(energy)
    val liveMood by rememberUpdatedState(mood)
    // accent as an ARGB int, read by the rig in the frame loop
    val liveAccentArgb by rememberUpdatedState(
        moodColor(mood, personaColor, faceColor).toArgb()
    )

    // speaking shimmer
    val shimmer by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(220, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "shimmer",
    )
    val idle = remember { IdleMotion() }
    // A breathe value of 0.5 is the neutral canvas scale, and a blink value of 1 below is fully
    // open.
    var breathe by remember { mutableFloatStateOf(0.5f) }
    var blink by remember { mutableFloatStateOf(1f) }
    var headTilt by remember { mutableFloatStateOf(0f) }
    var wanderX by remember { mutableFloatStateOf(0f) }
    var wanderY by remember { mutableFloatStateOf(0f) }
    var gazeX by remember { mutableFloatStateOf(0f) }
    var gazeY by remember { mutableFloatStateOf(0f) }
    val rig = remember { FaceRig() }
    val kit = remember { FaceKit() }
    // rig clock, published by the frame loop
    var rigClockMs by remember { mutableLongStateOf(0L) }

    // One frame loop for the composition's lifetime: samples the idle
    // motion, eases the gaze and advances the component rig.
    LaunchedEffect(Unit) {
        // Zero marks that no frame has been seen yet.
        var lastNanos = 0L
        while (true) {
            withFrameNanos { nanos ->
                val dt = if (lastNanos == 0L) {
                    // With no previous frame time, the first frame assumes about one 60 Hz frame.
                    // Later frames use the real gap in whole milliseconds, clamped to 0..100, so a
                    // 2 s stall advances the motion by only 100 ms.
                    16L
                } else {
                    ((nanos - lastNanos) / 1_000_000).coerceIn(0L, 100L)
                }
                lastNanos = nanos
                // Each live input is read once per frame, so the gaze choice, idle update and rig
                // step all see the same values.
                val gaze = liveGazeTarget
                val isSpeaking = liveSpeaking
                val frame = idle.update(dt, liveEnergy, isSpeaking)
                // idle's [-1,1] breathe -> the canvas's [0,1] scale
                breathe = (frame.breathe * 0.5f + 0.5f).coerceIn(0f, 1f)
                blink = frame.blinkOpen
                headTilt = frame.headTilt
                wanderX = frame.saccadeX
                wanderY = frame.saccadeY
                // an explicit gaze target overrides the idle wander
                val active = kotlin.math.abs(gaze.x) > 0.02f ||
                    kotlin.math.abs(gaze.y) > 0.02f
                // The target counts as CENTER only when both axes are within 0.02; a target just
                // past that on either axis replaces the wander.
                val tx = if (active) gaze.x else wanderX
                val ty = if (active) gaze.y else wanderY
                // active looks follow tight; the idle wander relaxes
                val tau = if (active) GAZE_FOLLOW_TAU_MS else GAZE_IDLE_TAU_MS
                gazeX = GazeMath.ease(gazeX, tx, dt, tau)
                gazeY = GazeMath.ease(gazeY, ty, dt, tau)

                // advance the component rig toward the mood's expression
                rig.advance(
                    dt,
                    FaceExpressions.forMood(liveMood),
                    isSpeaking,
                    liveAccentArgb,
                )

                // The vector-pack Canvas reads this state, so each new clock value makes it
                // redraw.
                rigClockMs = rig.clockMs
            }
        }
    }

    // mood-tinted eye color, dimmed by dimFactor below full brightness
    val eyeColor = if (alpha >= 0.999f) {
        moodColor(mood, personaColor, faceColor)
    } else {
        // The classic path dims the color itself; eyeColor is used only by drawFlora.
        dim(moodColor(mood, personaColor, faceColor), alpha)
    }
    val faceModifier = modifier.fillMaxSize().graphicsLayer()

    if (facePack == FacePack.CLASSIC) {
        // the classic Canvas face, rolled by the head tilt
        Canvas(modifier = faceModifier) {
            withTransform({
                // The pivot height matches the eye line that drawFlora computes (h * 0.42), so the
                // tilt rolls around the eyes.
                rotate(headTilt, pivot = Offset(size.width / 2f, size.height * 0.42f))
            }) {
                drawFlora(eyeColor, mood, speaking, blink, gazeX, gazeY, breathe, shimmer)
            }
        }
        // Returning here keeps the vector-pack Canvas out of the composition.
        return
    }

    // the vector packs, drawn through FaceKit from the rig
    Canvas(modifier = faceModifier) {
        // skip drawing while the rig clock is negative
        if (rigClockMs < 0L) return@Canvas
        kit.rig = rig
        kit.accent = Color(rig.red, rig.green, rig.blue)
        kit.blink = blink
        kit.gazeX = gazeX
        kit.gazeY = gazeY
        // This undoes the frame loop's mapping, returning breathe to [-1,1]: 0.5 gives 0 and 1
        // gives 1.
        kit.breathe = (breathe - 0.5f) * 2f
        // head roll around the eye line
        withTransform({
            rotate(headTilt, pivot = Offset(size.width / 2f, size.height * 0.42f))
        }) {
            drawFacePack(facePack, kit)
        }
        // dimming: draw fully opaque, then one full-bounds black wash at
        // alpha (1-α) so the composite darkens uniformly
        if (alpha < 0.999f) {
            // Over opaque pixels, black at 1 - α scales each channel by α. At α 0.7 the wash is
            // 0.3 and a channel of 1.0 ends at 0.7, the same result dim gives on the classic path.
            drawRect(color = Color.Black, alpha = 1f - alpha)
        }
    }
}

/**
 * There is no clamping here. Callers pass 0.45 or an alpha in 0.5..1, so channels stay within
 * range.
 */
private fun dim(c: Color, factor: Float): Color =
    Color(c.red * factor, c.green * factor, c.blue * factor, c.alpha)

/**
 * The classic face: two haloed eyes with pupils and a mouth bar,
 * laid out relative to the DrawScope's size.
 */
fun DrawScope.drawFlora(
    eyeColor: Color,
    mood: Mood,
    speaking: Boolean,
    blink: Float,
    pupilX: Float,
    pupilY: Float,
    breathe: Float,
    shimmer: Float,
) {
    val w = size.width
    val h = size.height
    // eye line, nudged by breathing
    val eyeY = h * 0.42f + (breathe - 0.5f) * h * 0.012f
    val eye = w * 0.20f
    // blink never fully closes; RESTING narrows the eyes and HAPPY
    // squeezes them a little
    val openness = if (mood == Mood.RESTING) 0.22f else 1.0f
    // The blink floor of 0.08 keeps the eye from collapsing to zero height. With h = 1000 and the
    // eye open it is 160 px; RESTING makes it 35.2 px.
    val eyeH = h * 0.16f * blink.coerceAtLeast(0.08f) * openness
    // The eyes are 0.2w wide with a 0.14w gap between their inner edges. At w = 1000 the centers
    // are 330 and 670.
    val leftCx = w / 2f - 0.14f * w / 2f - eye / 2f
    val rightCx = w / 2f + 0.14f * w / 2f + eye / 2f
    // HAPPY shortens the drawn eye by 18% of its height.
    val lift = if (mood == Mood.HAPPY) eyeH * 0.18f else 0f
    val drawnH = eyeH - lift

    // soft halo per eye
    repeat(2) { i ->
        val cx = if (i == 0) leftCx else rightCx
        drawRoundRect(
            color = eyeColor.copy(alpha = 0.18f),
            topLeft = Offset(cx - eye * 0.62f, eyeY - drawnH * 0.7f),
            size = Size(eye * 1.24f, drawnH * 1.4f),
            cornerRadius = CornerRadius(eye * 0.5f),
        )
    }
    // solid eye
    repeat(2) { i ->
        val cx = if (i == 0) leftCx else rightCx
        drawRoundRect(
            color = eyeColor,
            topLeft = Offset(cx - eye / 2f, eyeY - drawnH / 2f),
            size = Size(eye, drawnH),
            cornerRadius = CornerRadius(eye * 0.42f),
        )
    }
    // pupil carries the gaze; skipped when HAPPY, RESTING or mostly closed
    if (mood != Mood.HAPPY && mood != Mood.RESTING && blink > 0.4f) {
        val pupil = eye * 0.16f
        // A gaze of ±1 moves the pupil 30% of the eye width sideways and 34% of the drawn height
        // vertically.
        val travelX = eye * 0.30f
        val travelY = drawnH * 0.34f
        repeat(2) { i ->
            val cx = if (i == 0) leftCx else rightCx
            drawCircle(
                color = Color(0xFF04080C),
                radius = pupil,
                center = Offset(
                    cx + pupilX * travelX,
                    eyeY + pupilY * travelY,
                ),
            )
        }
    }

    // mouth bar, taller while speaking
    val barY = eyeY + h * 0.20f
    val barW = w * 0.34f
    // While speaking, amp sweeps 0.35..1.0 with the shimmer; when silent it stays at 0.1. At h =
    // 1000 the bar is 18 px silent and up to 72 px while speaking.
    val amp = if (speaking) 0.65f * shimmer + 0.35f else 0.1f
    val barH = 0.012f * h + h * 0.06f * amp
    drawRoundRect(
        color = eyeColor.copy(alpha = 0.85f),
        topLeft = Offset(w / 2f - barW / 2f, barY - barH / 2f),
        size = Size(barW, barH),
        cornerRadius = CornerRadius(barH / 2f),
    )
    // tiny "VU meter" segments while speaking
    if (speaking) {
        val segs = 7
        val segW = barW / segs
        repeat(segs) { i ->
            val wobble = 0.4f + 0.9f * (sin(shimmer * 6f + i) * 0.5f + 0.5f)
            // Each segment is centered in its 1/7 slot at 36% of the slot's width. Its height is
            // 0.4..1.3 × barH, so it can stand taller than the bar.
            drawRoundRect(
                color = eyeColor,
                topLeft = Offset(w / 2f - barW / 2f + segW * (i + 0.5f) - segW * 0.18f, barY - barH * wobble / 2f),
                size = Size(segW * 0.36f, barH * wobble),
                cornerRadius = CornerRadius(segW * 0.18f),
            )
        }
    }
}
