/*
 * Draws the selectable character faces onto a Compose DrawScope, one renderer per FacePack value,
 * with CLASSIC drawing nothing here. Each renderer takes a size unit from faceScale and places its
 * face around a centre at 42% of the canvas height. It reads its animation channels from the kit's
 * rig and builds everything from fractions of that unit. Shared helpers build squircle and blob
 * paths, blend colours, and draw glows, eye crescents, the common mouth and the behaviour icons
 * (zzz, think dots, listen waves, sparkles). Renderers reuse the kit's scratch paths pathA to
 * pathD, so each path is rewound and refilled before use and must not be refilled while a later
 * clip or stroke in the same renderer still needs it.
 */
package online.telderia.floravivo

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/*
 * ---------------------------------------------------------------------------
 * Face packs.
 *
 * Each pack draws the character's face inside the canvas. All packs are driven
 * by the same [FaceRig] channels.
 * ---------------------------------------------------------------------------
 */

private const val TWO_PI_F = 6.2831855f
/**
 * Side multipliers: -1 places a feature left of centre and +1 mirrors it to the right. Loops over
 * this shared array draw paired ears, leaves, eyes and blush without creating a new array each
 * frame.
 */
private val FRIEND_SIDES = floatArrayOf(-1f, 1f)
/**
 * Horizontal offsets, in units of s, of the two pumpkin rib arcs. The sign also picks which way
 * each arc bows.
 */
private val PUMPKIN_RIDGES = floatArrayOf(-0.22f, 0.22f)
/**
 * A single left-side multiplier, so the pumpkin gets one leaf rotated -35 degrees where the sprout
 * gets a mirrored pair.
 */
private val ONE_LEAF = floatArrayOf(-1f)

/* ------------------------------------------------------------------------- */
/* DISPATCH                                                                  */
/* ------------------------------------------------------------------------- */

fun DrawScope.drawFacePack(pack: FacePack, k: FaceKit) {
    // CLASSIC draws nothing in this function. PUMPKIN, BUTLER, BUNNY and SPROUT share one
    // renderer, which branches on the pack value itself for body colour and decorations.
    when (pack) {
        FacePack.CLASSIC -> Unit
        FacePack.MOCHI -> drawMochi(k)
        FacePack.BITBOT -> drawBitbot(k)
        FacePack.WHISKERS -> drawWhiskers(k)
        FacePack.PUFF -> drawPuff(k)
        FacePack.STARRY -> drawStarry(k)
        // Bunny is a "costume friend" — the shared soft-face engine with ears.
        FacePack.PUMPKIN, FacePack.BUTLER, FacePack.BUNNY, FacePack.SPROUT -> drawCostumeFriend(pack, k)
        FacePack.ORBIT -> drawOrbit(k)
        FacePack.SPECTRUM -> drawSpectrum(k)
    }
}

/* ------------------------------------------------------------------------- */
/* SHARED HELPERS                                                            */
/* ------------------------------------------------------------------------- */

private fun faceScale(w: Float, h: Float): Float = min(w, h * 0.80f)

/** Linear blend of two colours, channel by channel. */
fun mix(a: Color, b: Color, f: Float): Color = Color(
    red = a.red + (b.red - a.red) * f,
    green = a.green + (b.green - a.green) * f,
    blue = a.blue + (b.blue - a.blue) * f,
    alpha = a.alpha + (b.alpha - a.alpha) * f
)

/** Radial glow centered at [c], drawn by scaling the kit's unit glow brush. */
private fun DrawScope.softGlow(
    k: FaceKit,
    c: Offset,
    radius: Float,
    color: Color,
    intensity: Float
) {
    // Skips glows that would be invisible. Also skips a zero or negative radius, which would give
    // a collapsed or mirrored scale in the transform below.
    if (intensity <= 0.004f || radius <= 0f) return
    // The brush is defined for a unit circle. The transform below stretches it, so the same brush
    // shape serves any radius.
    val brush = k.glowBrush(color)
    // Translate first, then scale about the new origin, so the radius-1 circle at Offset.Zero
    // lands centred on c with the requested radius. Example: radius 200 turns it into a 200 px
    // glow.
    withTransform({
        translate(c.x, c.y)
        scale(radius, radius, Offset.Zero)
    }) {
        // Intensity is clamped here, so callers may pass products such as r.glow times a factor
        // without checking the range.
        drawCircle(brush = brush, radius = 1f, center = Offset.Zero, alpha = intensity.coerceIn(0f, 1f))
    }
}

/** Squircle path helper; [k] sets the length of the curve handles. */
private fun Path.addSquircle(cx: Float, cy: Float, rx: Float, ry: Float, k: Float = 0.5523f) {
    // Traces four cubic quarter-curves clockwise from the top point. With the default k = 0.5523,
    // each quarter approximates an ellipse quadrant. A larger k pushes the handles outward toward
    // a squarer outline; Starry's eyes use 0.66.
    moveTo(cx, cy - ry)
    cubicTo(cx + rx * k, cy - ry, cx + rx, cy - ry * k, cx + rx, cy)
    cubicTo(cx + rx, cy + ry * k, cx + rx * k, cy + ry, cx, cy + ry)
    cubicTo(cx - rx * k, cy + ry, cx - rx, cy + ry * k, cx - rx, cy)
    cubicTo(cx - rx, cy - ry * k, cx - rx * k, cy - ry, cx, cy - ry)
    close()
}

/** Puffy blob: wide rounded-bottom. [bottomFull] controls how flat the bottom gets. */
private fun Path.addBlob(cx: Float, cy: Float, rx: Float, ry: Float, bottomFull: Float) {
    // Starts on the left side 0.2·ry below centre, arcs over a round crown to the mirror point on
    // the right, then swings down through the bottom point. The lower side handles sit at
    // bottomFull·ry, so a value near 1 keeps the sides vertical longer and gives a fuller, flatter
    // bottom.
    moveTo(cx - rx, cy + ry * 0.2f)
    cubicTo(cx - rx, cy - ry * 0.55f, cx - rx * 0.55f, cy - ry, cx, cy - ry)
    cubicTo(cx + rx * 0.55f, cy - ry, cx + rx, cy - ry * 0.55f, cx + rx, cy + ry * 0.2f)
    cubicTo(cx + rx, cy + ry * bottomFull, cx + rx * 0.6f, cy + ry, cx, cy + ry)
    cubicTo(cx - rx * 0.6f, cy + ry, cx - rx, cy + ry * bottomFull, cx - rx, cy + ry * 0.2f)
    close()
}

/** Cute crescent eye (∩ smile-up for ^ , ∪ for resting/closed). */
private fun DrawScope.arcEye(k: FaceKit, cx: Float, cy: Float, halfW: Float, up: Boolean, color: Color, alpha: Float, width: Float) {
    // Returns without drawing when the crescent would be invisible or have no width.
    if (alpha < 0.02f || halfW <= 0f) return
    // The ellipse behind the arc is 2·halfW wide and 2·h tall, slightly narrower vertically than
    // horizontally.
    val h = halfW * 0.9f
    // Up draws 200° to 340°, the top of the ellipse; its box starts 0.35·h above cy, so the curve
    // peaks at cy − 0.35·h. Down draws 20° to 160°, the bottom; its box starts 1.65·h above cy, so
    // the curve bottoms at cy + 0.35·h. Both crescents straddle the same eye centre.
    if (up) {
        // ∩: upper part of the ellipse.
        drawArc(
            color = color, startAngle = 200f, sweepAngle = 140f, useCenter = false,
            topLeft = Offset(cx - halfW, cy - h * 0.35f), size = Size(halfW * 2f, h * 2f),
            alpha = alpha.coerceIn(0f, 1f), style = k.stroke(width)
        )
    } else {
        // ∪: lower part of the ellipse.
        drawArc(
            color = color, startAngle = 20f, sweepAngle = 140f, useCenter = false,
            topLeft = Offset(cx - halfW, cy - h * 1.65f), size = Size(halfW * 2f, h * 2f),
            alpha = alpha.coerceIn(0f, 1f), style = k.stroke(width)
        )
    }
}

/** Drifting "z z z" while asleep. */
private fun DrawScope.drawZzz(k: FaceKit, x: Float, y: Float, s: Float, color: Color, alpha: Float) {
    // Below 0.02 alpha nothing is drawn, so the letters vanish as soon as the channel drops.
    if (alpha < 0.02f) return
    // Three letters share one 2.7 s loop, each passed an offset of i·900 ms (a third of the
    // period), so they sit at different stages of their rise.
    val period = 2700L
    for (i in 0 until 3) {
        val t = k.loop01(period, i * (period / 3))
        // Half-size of each Z grows from 0.014·s to 0.028·s as t goes from 0 to 1.
        val fontSize = (0.014f + t * 0.014f) * s
        // Rightward drift is linear in t, plus one full sine wobble of 0.012·s per loop.
        val drift = t * 0.09f * s + sin(t * TWO_PI_F) * 0.012f * s
        val rise = t * 0.26f * s
        val px = x + drift
        val py = y - rise
        // Fades in over the first 20% of t and out over the remaining 80%. Example: t = 0.1 gives
        // 0.5, t = 0.6 gives 0.5, and t = 1 gives 0.
        val a = (if (t < 0.2f) t / 0.2f else 1f - (t - 0.2f) / 0.8f) * alpha
        val w = 0.009f * s
        // Three strokes form a Z: top bar, the diagonal from top-right to bottom-left, then the
        // bottom bar. fontSize is the glyph's half-extent.
        drawLine(color, Offset(px - fontSize, py - fontSize), Offset(px + fontSize, py - fontSize), w, StrokeCap.Round, alpha = a.coerceIn(0f, 1f))
        drawLine(color, Offset(px + fontSize, py - fontSize), Offset(px - fontSize, py + fontSize), w, StrokeCap.Round, alpha = a.coerceIn(0f, 1f))
        drawLine(color, Offset(px - fontSize, py + fontSize), Offset(px + fontSize, py + fontSize), w, StrokeCap.Round, alpha = a.coerceIn(0f, 1f))
    }
}

/** Gentle "thinking" dots while pondering. Same animation for every pack. */
private fun DrawScope.drawThinkDots(k: FaceKit, x: Float, y: Float, s: Float, color: Color, alpha: Float) {
    if (alpha < 0.02f) return
    for (i in 0 until 3) {
        // Dot radii grow with i (0.011, 0.018, 0.025 of s). Each dot steps 0.042·s right and
        // 0.05·s up, forming a rising trail.
        val r = s * (0.011f + 0.007f * i)
        // Each dot bobs with its own phase offset of i·0.9, so the trail ripples instead of moving
        // as one.
        val rise = k.osc(1000L, i * 0.9f) * s * 0.006f
        // The (osc + 1)·0.5 step rescales a −1..1 oscillation to 0..1. That gives an alpha between
        // 0.45 and 1, and the phase runs backwards across the dots.
        val a = 0.45f + 0.55f * ((k.osc(1100L, -1.2f * i) + 1f) * 0.5f)
        drawCircle(color, r, Offset(x + s * 0.042f * i, y - s * 0.05f * i + rise), (a * alpha).coerceIn(0f, 1f))
    }
}

/** Listen arcs (attentive) — three expanding echoes on one side. */
private fun DrawScope.drawListenWaves(k: FaceKit, x: Float, y: Float, s: Float, color: Color, alpha: Float, facing: Float) {
    if (alpha < 0.02f) return
    val period = 1500L
    // Facing right draws the 70° arc from −35° to 35°, centred on 3 o'clock. Any other facing
    // starts at 145°, centred on 9 o'clock, so zero counts as left.
    val startA = if (facing > 0) -35f else 145f
    for (i in 0 until 3) {
        val t = k.loop01(period, i * (period / 3))
        // Radius grows from 0.03·s to 0.085·s while alpha falls to zero, so each echo expands and
        // fades. The three staggered copies make a continuous ripple.
        val radius = (0.03f + 0.055f * t) * s
        val a = (1f - t) * alpha * 0.85f
        drawArc(
            color = color,
            startAngle = startA,
            sweepAngle = 70f,
            useCenter = false,
            topLeft = Offset(x - radius, y - radius),
            size = Size(radius * 2f, radius * 2f),
            alpha = a.coerceIn(0f, 1f),
            style = k.stroke(s * 0.009f)
        )
    }
}

/** Four-point sparkle star — the given scratch path is refilled on each call. */
private fun DrawScope.drawSparkle(path: Path, cx: Float, cy: Float, r: Float, color: Color, alpha: Float) {
    // Radii of half a pixel or less are skipped, along with near-transparent sparkles.
    if (alpha < 0.02f || r <= 0.5f) return
    // Rewind clears the caller's shared path; without it each call would append another star to
    // the old one.
    path.rewind()
    path.moveTo(cx, cy - r)
    // Each quadratic edge uses the centre as its control point, which pinches the sides inward
    // into a concave four-pointed star.
    path.quadraticTo(cx, cy, cx + r, cy)
    path.quadraticTo(cx, cy, cx, cy + r)
    path.quadraticTo(cx, cy, cx - r, cy)
    path.quadraticTo(cx, cy, cx, cy - r)
    path.close()
    drawPath(path, color, alpha = alpha.coerceIn(0f, 1f))
}

/** Universal "cute" mouth: talk > smile > pondering > resting line. Several packs
 *  use this single routine so the language is consistent. */
private fun DrawScope.cuteMouth(
    k: FaceKit, mx: Float, my: Float, s: Float, scale: Float,
    line: Color, inside: Color, lineWidth: Float
) {
    val r = k.rig
    val talk = r.talk
    // The smile channel is gated through smoothstep with edges 0.55 and 1.0 and cancelled by
    // sleepy. A mild smile therefore does not open the mouth; it only deepens the resting curve
    // below.
    val smile = FaceMath.smoothstep(0.55f, 1.0f, r.smile) * (1f - r.sleepy)
    val baseW = s * 0.055f * scale

    // Priority is talk, then open smile, then the ponder "o", then the resting nub. Talk wins when
    // above 0.03 and at least 80% of the gated smile. Example: talk 0.4 against smile 0.45 gives
    // 0.4 ≥ 0.36, so the talking mouth is drawn.
    if (talk > 0.03f && talk >= smile * 0.8f) {
        val w = baseW * (1.10f + talk * 0.30f)
        // The opening grows from 0.016·s·scale with talk. The oval starts 0.35·h above my, so most
        // of it hangs below the mouth line.
        val h = (0.016f + talk * 0.075f) * s * scale
        drawOval(inside, Offset(mx - w / 2f, my - h * 0.35f), Size(w, h))
        // The tongue appears only once the opening exceeds 0.034·s·scale, which happens for talk
        // above (0.034 − 0.016) / 0.075 = 0.24.
        if (h > s * scale * 0.034f) {
            drawOval(TONGUE_PINK, Offset(mx - w * 0.30f, my + h * 0.22f), Size(w * 0.6f, h * 0.36f))
        }
    } else if (smile > 0.05f) {
        val w = baseW * 1.20f
        val h = s * scale * 0.075f * smile
        // A filled lower half-ellipse (0° to 180° with centre) makes an open grin whose depth
        // follows smile. The tongue is a half-width lower half-ellipse whose curve reaches my +
        // 0.95·h, just inside the grin's bottom at my + h.
        drawArc(inside, 0f, 180f, true, Offset(mx - w, my - h), Size(w * 2f, h * 2f))
        drawArc(TONGUE_PINK, 0f, 180f, true, Offset(mx - w * 0.5f, my + h * 0.45f - h * 0.5f), Size(w, h))
    } else if (r.ponder > 0.5f) {
        // Small "o"
        val rr = s * scale * 0.022f
        // The "o" is 10% taller than wide and centred 0.1·rr above my.
        drawOval(inside, Offset(mx - rr, my - rr * 1.1f), Size(rr * 2f, rr * 2.2f))
    } else {
        // Resting cute nub (curve depth follows the smile amount, else a flat line)
        val w = baseW * (0.8f + r.smile.coerceIn(0f, 1f) * 0.5f)
        // curve runs from 0.12 to 1.0, so even at smile 0 the nub keeps some depth. Example: smile
        // 0 and scale 1 give w = 0.044·s and h ≈ 0.0053·s, above the 0.004·s line threshold, so
        // the arc is drawn.
        val curve = r.smile.coerceIn(0f, 1f) * 0.88f + 0.12f
        val h = w * curve
        if (h < s * 0.004f) {
            drawLine(line, Offset(mx - w, my), Offset(mx + w, my), lineWidth, StrokeCap.Round)
        } else {
            // The 20° to 160° span is the lower part of an ellipse whose box is raised by 1.2·h.
            // Its curve bottoms out at my + 0.8·h.
            drawArc(
                line, 20f, 140f, false,
                topLeft = Offset(mx - w, my - h * 1.2f),
                size = Size(w * 2f, h * 2f),
                style = k.stroke(lineWidth)
            )
        }
    }
}

/* ########################################################################## */
/* ORBIT — weaving loops around a glowing core                              */
/* ########################################################################## */

private fun DrawScope.drawOrbit(k: FaceKit) {
    // s is the size unit; every radius, offset and stroke width below is a fraction of it.
    val s = faceScale(size.width, size.height)
    val r = k.rig
    val cx = size.width / 2f
    // The centre sits at 42% of the height, nudged by the kit's breathe value times 0.008·s.
    val cy = size.height * 0.42f + k.breathe * s * 0.008f
    val c = Offset(cx, cy)
    // k.gx() and k.gy() are scaled separately (0.032·s and 0.024·s) to offset the core from the
    // centre; the loops and arc stay centred on c.
    val gx = k.gx() * s * 0.032f
    val gy = k.gy() * s * 0.024f
    val core = c + Offset(gx, gy)
    // One activity value from talk, attentive and sleepy drives both the loop wobble and the core
    // size below.
    val act = ElectronicFaceMotion.activity(r.talk, r.attentive, r.sleepy)
    // The hot highlight colour is the accent moved 55% of the way to white.
    val hot = mix(k.accent, Color.White, 0.55f)

    // Dark disc with a faint outer ring.
    drawCircle(Color(0xFF081A24), radius = s * 0.36f, center = c)
    softGlow(k, c, s * 0.45f, k.accent, r.glow * 0.16f)
    drawCircle(
        k.accent, radius = s * 0.374f, center = c, alpha = 0.22f,
        style = k.stroke(s * 0.0025f)
    )

    // Weaving loops orbiting the core.
    for (i in 0 until 3) {
        // Three loops with base radii 0.25, 0.297 and 0.344 of s, each widened by up to 0.009·s
        // with happy.
        val radius = s * (0.25f + i * 0.047f + r.happy * 0.009f)
        // pathA is rewound and fully drawn inside each iteration before the next loop refills it.
        val path = k.pathA
        path.rewind()
        // Steps 0 through 128 give 129 points; step 128 returns to angle 2π, so the polyline ends
        // on its start before close().
        for (step in 0..128) {
            val t = TWO_PI_F * step / 128f
            // At each angle the radius is the loop's base plus an offset from ElectronicFaceMotion
            // (in units of s). The offset depends on angle, clock, activity and loop index, which
            // makes each loop weave differently.
            val rr = ElectronicFaceMotion.radialOffset(t, r.clockMs, act, i) * s + radius
            val p = c + Offset(cos(t), sin(t)) * rr
            if (step == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
        }
        path.close()
        // A wide faint stroke first acts as a halo, then a thin stroke goes on top. Loop 1 uses
        // the hot colour. From inner to outer, alpha is 0.85, 0.67 and 0.49 and width is 0.006,
        // 0.005 and 0.004 of s.
        drawPath(path, k.accent, alpha = 0.08f, style = k.stroke(s * 0.022f))
        drawPath(path, if (i == 1) hot else k.accent, alpha = 0.85f - i * 0.18f, style = k.stroke(s * (0.004f + (2 - i) * 0.001f)))
    }

    // Top runic arc, ponder deepens it.
    val a0 = ElectronicFaceMotion.phase(r.clockMs, 12000L) * 180f / PI.toFloat() - 25f
    // Sweep grows from 50° to 115° and alpha from 0.5 to 0.85 as ponder goes from 0 to 1.
    drawArc(
        color = hot, startAngle = a0, sweepAngle = 50f + r.ponder * 65f, useCenter = false,
        topLeft = c - Offset(s * 0.39f, s * 0.39f), size = Size(s * 0.78f, s * 0.78f),
        alpha = 0.5f + r.ponder * 0.35f, style = k.stroke(s * 0.006f)
    )

    // Core at the gaze point; its size follows activity and the blink.
    val coreR = (0.025f + act * 0.024f) * (0.35f + k.blink * 0.65f)
    softGlow(k, core, s * 0.14f, k.accent, r.glow * 0.4f)
    drawCircle(hot, radius = s * coreR, center = core, alpha = 0.9f)
    drawCircle(
        k.accent, radius = s * (0.086f + act * 0.025f), center = core, alpha = 0.4f,
        style = k.stroke(s * 0.003f)
    )
}

/**
 * Same dark disc and centre as Orbit, ringed by 72 rays whose lengths come from
 * ElectronicFaceMotion. Adds three rotating arcs, an inner ring and a wave line drawn across the
 * offset core.
 */
private fun DrawScope.drawSpectrum(k: FaceKit) {
    val s = faceScale(size.width, size.height)
    val r = k.rig
    val cx = size.width / 2f
    val cy = size.height * 0.42f + k.breathe * s * 0.008f
    val c = Offset(cx, cy)
    val gx = k.gx() * s * 0.028f
    val gy = k.gy() * s * 0.022f
    val core = c + Offset(gx, gy)
    val act = ElectronicFaceMotion.activity(r.talk, r.attentive, r.sleepy)
    // The highlight here is 65% toward white, paler than Orbit's 55%.
    val hot = mix(k.accent, Color.White, 0.65f)

    // Audio-reactive neon rays around the eye.
    drawCircle(Color(0xFF081A24), radius = s * 0.355f, center = c)
    softGlow(k, c, s * 0.44f, k.accent, r.glow * 0.13f)
    // 72 rays at 5° spacing; every sixth one (12 in all) uses the hot colour.
    val rays = 72
    for (i in 0 until rays) {
        val t = TWO_PI_F * i / rays
        val dir = Offset(cos(t), sin(t))
        // Ray length in units of s for this index, clock and activity. Each ray starts 0.26·s from
        // the centre and extends outward by this length.
        val len = s * ElectronicFaceMotion.spokeLength(i, r.clockMs, act)
        drawLine(
            if (i % 6 == 0) hot else k.accent,
            c + dir * (s * 0.26f),
            c + dir * (s * 0.26f + len),
            s * 0.007f,
            StrokeCap.Round,
            alpha = 0.75f + r.happy * 0.2f
        )
    }

    // Slow rotating rings.
    val rot = ElectronicFaceMotion.phase(r.clockMs, 18000L) * 180f / PI.toFloat()
    // Each arc sweeps 78°, lengthened to 98° at full ponder.
    for (i in 0 until 3) {
        drawArc(
            k.accent,
            rot + i * 120f,
            78f + r.ponder * 20f,
            false,
            c - Offset(s * 0.375f, s * 0.375f),
            Size(s * 0.75f, s * 0.75f),
            alpha = 0.65f,
            style = k.stroke(s * 0.004f)
        )
    }
    drawCircle(
        hot,
        radius = s * (0.193f + r.happy * 0.010f),
        center = c,
        alpha = 0.5f,
        style = k.stroke(s * 0.003f)
    )

    // A luminous pulse line that behaves like a small audio visualizer.
    val path = k.pathB
    path.rewind()
    for (i in 0..64) {
        // 65 samples span 0.28·s horizontally, centred on the core.
        val x = (i / 64f - 0.5f) * s * 0.28f
        // The sine envelope is 0 at both ends and 1 in the middle, pinning the line's ends to the
        // core's height.
        val envelope = sin(PI.toFloat() * i / 64f)
        // A travelling sine at 0.48 rad per sample, shifted by a 1.5 s phase. Amplitude is 0.008·s
        // plus 0.07·s per unit of activity, and it keeps 18% at blink 0.
        val y = sin(i * 0.48f - ElectronicFaceMotion.phase(r.clockMs, 1500L)) *
            envelope * s * (0.008f + act * 0.07f) * (0.18f + k.blink * 0.82f)
        if (i == 0) path.moveTo(core.x + x, core.y + y) else path.lineTo(core.x + x, core.y + y)
    }
    drawPath(path, k.accent, alpha = 0.14f, style = k.stroke(s * 0.024f))
    drawPath(path, hot, style = k.stroke(s * 0.007f))
    // A small dot 0.115·s below the core, which moves with it.
    drawCircle(k.accent, s * 0.008f, core + Offset(0f, s * 0.115f), alpha = 0.75f)
}

/* ########################################################################## */
/* COSTUME FRIENDS — pumpkin / butler / bunny / sprout                      */
/* ------------------------------------------------------------------------- */
/* One shared rounded-soft face (big shiny vertical-oval eyes, cute smile,
 * blush); the costume is decoration drawn around it.
 * ########################################################################## */

private val BLUSH_PINK = Color(0xFFFF7FA6)
/**
 * Shared by cuteMouth and the Whiskers talk and smile mouths.
 */
private val TONGUE_PINK = Color(0xFFFF8FB0)
/**
 * Dark ink for the friend eyes, crescents, mouth lines, Puff's eyes, and the butler's hat and
 * bow-tie knot.
 */
private val INK = Color(0xFF231A33)

/** Framework shared by pumpkin / butler / bunny / sprout. */
private fun DrawScope.drawCostumeFriend(pack: FacePack, k: FaceKit) {
    val s = faceScale(size.width, size.height)
    val cx = size.width / 2f
    // Unlike Orbit and Spectrum, the friends add k.hop(s, 0.02f) to the vertical centre as well as
    // the breath.
    val cy = size.height * 0.42f + k.breathe * s * 0.008f + k.hop(s, 0.02f)
    val r = k.rig

    // The else branch covers SPROUT, the only other pack dispatched to this renderer.
    val body = when (pack) {
        FacePack.PUMPKIN -> Color(0xFFFFAB52)
        FacePack.BUTLER -> Color(0xFFF3EADC)
        FacePack.BUNNY -> Color(0xFFFFEDF3)
        else -> Color(0xFFB8EFD3)
    }
    // Outline colour: a darker shade for pumpkin and bunny, else accent blended with ink.
    val edge = when (pack) {
        FacePack.PUMPKIN -> Color(0xFFDA6634)
        FacePack.BUNNY -> Color(0xFFCA86AA)
        else -> mix(k.accent, INK, 0.30f)
    }

    // A soft glow behind the whole figure, scaled by the rig's glow channel.
    softGlow(k, Offset(cx, cy), s * 0.49f, k.accent, r.glow * 0.14f)

    // ── Costume back pieces (ears / sprout) BEHIND the body ──────────────
    if (pack == FacePack.BUNNY) {
        // Ears are drawn before the body, so the body covers their bases.
        for (dir in FRIEND_SIDES) {
            // Each ear tilts outward by 12°, up to 17° at full attentive. Rotation is about a
            // pivot 0.15·s to the side and 0.20·s above centre; dir flips the sign so the two ears
            // mirror.
            val earA = dir * (12f + r.attentive * 5f)
            val pivot = Offset(cx + dir * s * 0.15f, cy - s * 0.20f)
            withTransform({ rotate(degrees = earA, pivot = pivot) }) {
                // Three stacked ovals: the edge colour as an outline, the body colour inset by
                // about 0.007·s, and a translucent pink inner ear.
                drawOval(edge, Offset(cx + dir * s * 0.15f - s * 0.07f, cy - s * 0.48f), Size(s * 0.14f, s * 0.34f))
                drawOval(body, Offset(cx + dir * s * 0.15f - s * 0.063f, cy - s * 0.473f), Size(s * 0.126f, s * 0.326f))
                drawOval(BLUSH_PINK, Offset(cx + dir * s * 0.15f - s * 0.035f, cy - s * 0.445f), Size(s * 0.07f, s * 0.25f), alpha = 0.5f)
            }
        }
    }
    // Stem first, then leaves rotated about a point near its top. All of it is drawn before the
    // body, so the body hides the stem's base.
    if (pack == FacePack.SPROUT || pack == FacePack.PUMPKIN) {
        // Leaf on a stem (sprout) or leaf curl (pumpkin) at the top.
        drawLine(Color(0xFF45936D), Offset(cx, cy - s * 0.28f), Offset(cx + s * 0.02f, cy - s * 0.40f), s * 0.035f, StrokeCap.Round)
        // Pumpkin iterates ONE_LEAF, giving one leaf at −35°. Sprout iterates both sides, giving
        // ±35°.
        for (d in if (pack == FacePack.PUMPKIN) ONE_LEAF else FRIEND_SIDES) {
            withTransform({ rotate(degrees = 35f * d, pivot = Offset(cx, cy - s * 0.38f)) }) {
                drawOval(Color(0xFF65C998), Offset(cx - s * 0.11f, cy - s * 0.43f), Size(s * 0.13f, s * 0.065f))
            }
        }
    }

    // ── Spirit body (the shared friend egg) ──────────────────────────────
    val rx = s * (if (pack == FacePack.PUMPKIN) 0.36f else 0.32f)
    val ry = s * (if (pack == FacePack.PUMPKIN) 0.27f else 0.29f)
    // Fill and outline use the same oval bounds, so the outline stroke straddles the fill's edge.
    drawOval(body, Offset(cx - rx, cy - ry), Size(rx * 2f, ry * 2f))
    drawOval(edge, Offset(cx - rx, cy - ry), Size(rx * 2f, ry * 2f), style = k.stroke(s * 0.008f))

    // Pumpkin ribs.
    if (pack == FacePack.PUMPKIN) {
        // pathC holds a squircle with the body's radii. It is used only as a clip, so the ribs
        // stop at the body edge.
        k.pathC.rewind()
        k.pathC.addSquircle(cx, cy, rx, ry)
        clipPath(k.pathC, ClipOp.Intersect) {
            for (dx in PUMPKIN_RIDGES) {
                // The left rib (dx < 0) draws 105° to 255°, the left side of its ellipse; the
                // right rib draws −75° to 75°. Both ribs bow outward. Each ellipse is 0.16·s wide
                // and spans 93% of ry above and below the centre.
                drawArc(
                    edge,
                    startAngle = if (dx < 0f) 105f else -75f,
                    sweepAngle = 150f,
                    useCenter = false,
                    topLeft = Offset(cx + dx * s - s * 0.08f, cy - ry * 0.93f),
                    size = Size(s * 0.16f, ry * 1.86f),
                    alpha = 0.3f,
                    style = k.stroke(s * 0.006f)
                )
            }
        }
    }

    // Butler: top hat with an accent band, and a bow tie.
    if (pack == FacePack.BUTLER) {
        // top hat
        drawRoundRect(INK, Offset(cx - s * 0.20f, cy - s * 0.46f), Size(s * 0.40f, s * 0.21f), CornerRadius(s * 0.025f))
        // The accent band covers the hat's lower part, from 0.16·s below its top.
        drawRect(k.accent, Offset(cx - s * 0.20f, cy - s * 0.30f), Size(s * 0.40f, s * 0.035f))
        // hat brim
        drawRoundRect(INK, Offset(cx - s * 0.28f, cy - s * 0.26f), Size(s * 0.56f, s * 0.035f), CornerRadius(s * 0.015f))
        // bow tie
        k.pathA.rewind()
        // Two triangles share the knot point and are closed separately in one path, so a single
        // drawPath fills both wings.
        k.pathA.moveTo(cx, cy + s * 0.24f)
        k.pathA.lineTo(cx - s * 0.105f, cy + s * 0.20f)
        k.pathA.lineTo(cx - s * 0.105f, cy + s * 0.30f)
        k.pathA.close()
        k.pathA.moveTo(cx, cy + s * 0.24f)
        k.pathA.lineTo(cx + s * 0.105f, cy + s * 0.20f)
        k.pathA.lineTo(cx + s * 0.105f, cy + s * 0.30f)
        k.pathA.close()
        drawPath(k.pathA, Color(0xFFCB79A8))
        // The round knot is drawn last so it covers the wings' shared point.
        drawCircle(INK, s * 0.023f, Offset(cx, cy + s * 0.25f))
    }

    // ── Face: friend eyes (shiny vertical ovals, tracking) ───────────────
    val gx = k.gx() * s * 0.035f
    val gy = k.gy() * s * 0.025f
    val eyeY = cy - s * 0.025f + gy
    val eyeW = s * 0.078f * r.eyeScale
    // Combines the kit's eyeOpen with closeAmt; at closeAmt 1 only 10% of the height remains.
    val eyeH = s * 0.105f * k.eyeOpen() * (1f - k.closeAmt() * 0.9f)

    for (d in FRIEND_SIDES) {
        val ex = cx + d * s * 0.13f + gx
        drawOval(INK, Offset(ex - eyeW / 2f, eyeY - eyeH / 2f), Size(eyeW, eyeH))
        // Highlights appear only while the eye is more than half as tall as it is wide, so a
        // nearly closed eye shows no shine.
        if (eyeH > eyeW * 0.5f) {
            drawCircle(Color.White, s * 0.018f, Offset(ex - eyeW * 0.15f, eyeY - eyeH * 0.20f))
            drawCircle(k.accent, s * 0.009f, Offset(ex + eyeW * 0.20f, eyeY + eyeH * 0.22f))
        }
        // Both crescents are requested every frame; arcEye skips them below 0.02 alpha. Sleepy
        // cancels the happy crescent.
        arcEye(k, ex, eyeY, eyeW * 0.7f, up = true, color = INK, alpha = r.happy * (1f - r.sleepy), width = s * 0.014f)
        arcEye(k, ex, eyeY, eyeW * 0.7f, up = false, color = INK, alpha = r.sleepy, width = s * 0.014f)
        // Blush sits 0.225·s out from centre, further out than the eyes at 0.13·s.
        drawOval(BLUSH_PINK, Offset(cx + d * s * 0.225f - s * 0.035f, cy + s * 0.055f), Size(s * 0.07f, s * 0.032f), alpha = 0.45f)
    }
    // Bunny nose, centered between the eyes.
    if (pack == FacePack.BUNNY) {
        drawOval(BLUSH_PINK, Offset(cx - s * 0.02f, cy + s * 0.032f), Size(s * 0.04f, s * 0.025f))
    }

    // Mouth — the universal vocabulary.
    cuteMouth(k, cx + gx * 0.5f, cy + s * 0.095f, s, 1.0f, INK, Color(0xFF43273F), s * 0.012f)

    // The monocle is drawn after eyes and mouth so the ring sits on top. It uses eyeY and gx, so
    // it follows the right eye.
    if (pack == FacePack.BUTLER) {
        // monocle on the right eye
        drawCircle(Color(0xFFE0B966), s * 0.065f, Offset(cx + s * 0.13f + gx, eyeY), style = k.stroke(s * 0.007f))
    }

    // Behavior icons, same language & geometry for all friends.
    val earR = cx + rx + s * 0.015f
    drawListenWaves(k, earR, eyeY, s, k.accent, r.attentive, facing = 1f)
    drawListenWaves(k, cx - rx - s * 0.015f, eyeY, s, k.accent, r.attentive, facing = -1f)
    drawThinkDots(k, cx + s * 0.27f, cy - s * 0.34f, s, k.accent, r.ponder)
    drawZzz(k, cx + s * 0.28f, cy - s * 0.28f, s, k.accent, r.sleepy)
    // pathB can be refilled here because the bow tie used pathA and the ribs used pathC.
    drawSparkle(k.pathB, cx - s * 0.31f, cy - s * 0.27f, s * 0.033f, k.accent, r.happy)
}

/* ########################################################################## */
/* MOCHI — squishy pill blob, smiles with its eyes                          */
/* ########################################################################## */

private fun DrawScope.drawMochi(k: FaceKit) {
    val r = k.rig
    val w = size.width
    val h = size.height
    val s = faceScale(w, h)
    val cx = w / 2f
    // Both breath (scaled by bounce) and hop shift the centre, which starts 0.03·s lower than the
    // friends'.
    val cy = h * 0.42f + s * 0.03f + k.breathe * s * 0.008f * r.bounce + k.hop(s, 0.03f)

    // Chubby-egg body that squashes with the breath.
    val squash = 1f + k.breathe * 0.02f * r.bounce
    // Squash widens rx and narrows ry by the same factor. Example: breathe 1 and bounce 1 give rx
    // times 1.02 and ry divided by 1.02.
    val rx = s * 0.38f * squash
    val ry = s * 0.325f / squash

    // The body is the accent colour itself. The main fill is 70% toward white; the accent shows as
    // lower shading and the outline.
    val body = k.accent
    val bodyTop = mix(body, Color.White, 0.70f)

    softGlow(k, Offset(cx, cy), s * 0.52f, body, r.glow * 0.20f)

    // pathA holds the blob for the fill, the clip and the outline stroke below, so it must not be
    // refilled until the stroke is drawn.
    val bodyPath = k.pathA.also { it.rewind(); it.addBlob(cx, cy, rx, ry, bottomFull = 0.82f) }
    drawPath(bodyPath, bodyTop)
    clipPath(bodyPath, ClipOp.Intersect) {
        // Clipped to the blob: a darker band across the lower part and a white highlight near the
        // top-left.
        drawOval(body, Offset(cx - rx * 1.1f, cy + ry * 0.35f), Size(rx * 2.2f, ry * 1.3f), alpha = 0.30f)
        drawOval(Color.White, Offset(cx - rx * 0.66f, cy - ry * 0.86f), Size(rx * 0.62f, ry * 0.34f), alpha = 0.60f)
    }
    drawPath(bodyPath, body, alpha = 0.65f, style = k.stroke(s * 0.010f))

    // Eyes — cute crescents; eye holes track the gaze, and closed = calm ∪ smiles.
    val gx = k.gx() * s * 0.04f
    val gy = k.gy() * s * 0.03f
    val eyeY = cy - s * 0.015f + gy
    val eyeW = s * 0.085f * r.eyeScale
    // Unlike the costume friends, height here also scales with eyeScale.
    val eyeH = s * 0.115f * r.eyeScale * k.eyeOpen() * (1f - k.closeAmt() * 0.9f)
    // Crescents are gated by smoothstep 0.35 to 0.8, so low channel values leave the open eyes
    // alone. Sleepy cancels happy.
    val happyA = FaceMath.smoothstep(0.35f, 0.8f, r.happy) * (1f - r.sleepy)
    val sleepA = FaceMath.smoothstep(0.35f, 0.8f, r.sleepy)
    // Ambience channels (shy blush + pupil size for the eye shine).
    val blush = 0.22f + r.blush * 0.50f
    val pupil = r.pupilScale

    for (side in 0 until 2) {
        val d = if (side == 0) -1f else 1f
        val ex = cx + d * s * 0.135f + gx
        // Open-eye ovals are drawn only above 0.006·s height; otherwise only the crescents remain.
        if (eyeH > s * 0.006f) {
            drawOval(INK, Offset(ex - eyeW / 2f, eyeY - eyeH / 2f), Size(eyeW, eyeH))
            // Shine appears only when height exceeds 55% of width. Its size follows pupilScale.
            if (eyeH > eyeW * 0.55f) {
                val shine = 0.95f
                val sh = s * 0.022f * pupil
                drawCircle(Color.White, sh, Offset(ex - eyeW * 0.16f, eyeY - eyeH * 0.20f), alpha = shine)
                drawCircle(Color.White, sh * 0.45f, Offset(ex + eyeW * 0.20f, eyeY + eyeH * 0.22f), alpha = 0.85f)
            }
        }
        // closed: intensity-scaled cute crescent ∩ (happy) with a ∪ blend (sleep)
        arcEye(k, ex, eyeY, eyeW * 0.78f, up = true, color = INK, alpha = happyA, width = s * 0.020f)
        // The sleep crescent sits 0.01·s below the happy one.
        arcEye(k, ex, eyeY + s * 0.010f, eyeW * 0.78f, up = false, color = INK, alpha = sleepA, width = s * 0.018f)
        // SHY blush — rides the ambience strength, under each eye.
        drawOval(BLUSH_PINK, Offset(ex + d * s * 0.10f - s * 0.05f, cy + s * 0.045f), Size(s * 0.10f, s * 0.05f), alpha = blush.coerceIn(0f, 1f))
    }

    // Cute mouth (talk > smile > ponder > resting line).
    cuteMouth(k, cx + gx * 0.5f + r.ponder * s * 0.025f, cy + s * 0.085f, s, 1.0f,
        line = INK, inside = Color(0xFF3B1830), lineWidth = s * 0.013f)

    // Little sparkles + behavior icons.
    val sp = 0.6f + 0.4f * ((k.osc(900L) + 1f) * 0.5f)
    // pathB and pathC serve the two sparkles; the body path in pathA is no longer needed.
    drawSparkle(k.pathB, cx - rx * 0.95f, cy - ry * 0.85f, s * 0.035f * sp, mix(k.accent, Color.White, 0.55f), r.happy)
    drawSparkle(k.pathC, cx + rx * 1.02f, cy - ry * 0.35f, s * 0.024f * (1.6f - sp), mix(k.accent, Color.White, 0.55f), r.happy)
    // Think dots start just above the body top (cy − ry).
    drawThinkDots(k, cx + s * 0.28f, cy - ry - s * 0.02f, s, mix(k.accent, Color.White, 0.55f), r.ponder)
    drawListenWaves(k, cx + rx + s * 0.02f, cy - s * 0.02f, s, k.accent, r.attentive, facing = 1f)
    drawListenWaves(k, cx - rx - s * 0.02f, cy - s * 0.02f, s, k.accent, r.attentive, facing = -1f)
    drawZzz(k, cx + s * 0.27f, cy - ry * 0.85f, s, mix(k.accent, Color.White, 0.55f), r.sleepy)
}

/* ########################################################################## */
/* BITBOT — chunky pixel robot, monochrome LED matrix                       */
/* ########################################################################## */

private fun DrawScope.drawBitbot(k: FaceKit) {
    val r = k.rig
    val w = size.width
    val h = size.height
    val s = faceScale(w, h)
    val cx = w / 2f
    // Pixel bitbot — a 15×11 LED matrix inside a rounded shell.
    val gW = 15
    val gH = 11
    // The shell is 0.84·s wide and holds 15 cells plus 1.6 cells of margin; the height uses the
    // same cell for 11 + 1.6 cells. Example: s = 500 gives bw 420, cell ≈ 25.3 and bh ≈ 318.8.
    val bw = s * 0.84f
    val cell = bw / (gW + 1.6f)
    val bh = cell * (gH + 1.6f)
    // Breath moves the robot less (0.006·s) than the soft faces.
    val cy = h * 0.42f + s * 0.03f + k.breathe * s * 0.006f * r.bounce + k.hop(s, 0.02f)

    val left = cx - bw / 2f
    val top = cy - bh / 2f
    val matrix = k.accent

    // ── Side coils + top antenna. The antenna light pulses slowly, flickers
    // while pondering and stays lit when attentive.
    val cr = s * 0.09f
    // The stalk runs 0.08·s up from the shell top. The light is centred 0.10·s up, just past the
    // stalk's end.
    drawLine(matrix, Offset(cx, top), Offset(cx, top - s * 0.10f + s * 0.02f), s * 0.012f, StrokeCap.Round, alpha = 0.6f)
    // The (osc + 1)·0.5 step gives a slow 1.8 s pulse between 0.35 and 1.
    val pulse = 0.35f + 0.65f * ((k.osc(1800L) + 1f) * 0.5f)
    // Blends the pulse toward a fast 300 ms flicker in proportion to ponder, then takes at least
    // attentive. Example: pulse 0.5, flicker 1, ponder 0.5 and attentive 0.2 give 0.75.
    val antennaLight = max(pulse + (((k.osc(300L) + 1f) * 0.5f) - pulse) * r.ponder, r.attentive)
    softGlow(k, Offset(cx, top - s * 0.10f), s * 0.07f, matrix, 0.6f * antennaLight)
    drawCircle(matrix, s * 0.024f, Offset(cx, top - s * 0.10f), (0.35f + antennaLight * 0.65f).coerceIn(0f, 1f))
    for (side in 0 until 2) {
        // The left coil sits just outside the shell's left edge and the right coil starts at its
        // right edge. Both are centred on cy.
        val x0 = if (side == 0) left - s * 0.035f else left + bw
        drawRoundRect(
            matrix, Offset(x0, cy - s * 0.07f), Size(s * 0.035f, s * 0.14f),
            CornerRadius(s * 0.015f), alpha = 0.45f
        )
    }

    // A glow behind the shell, sized from the shell width rather than s.
    softGlow(k, Offset(cx, cy), bw * 0.75f, k.accent, r.glow * 0.16f)

    // Rounded shell with an accent outline.
    val shell = Color(0xFF0B141B)
    // Corner radius is cr = 0.09·s, and the outline below uses the same radius.
    drawRoundRect(shell, Offset(left, top), Size(bw, bh), CornerRadius(cr))
    drawRoundRect(matrix, Offset(left, top), Size(bw, bh), CornerRadius(cr), style = k.stroke(s * 0.009f), alpha = 0.42f)

    // LED matrix image from the rig state.
    PixelFaceGrid.compose(
        k.pixels, k.eyeOpen(), r.happy, r.sleepy, r.smile, r.blush, k.gx(), k.gy(), r.talk, r.ponder,
        r.clockMs
    )

    // gridX and gridY are the centres of the first cell: 0.8 cell of margin plus half a cell.
    // Example: cell 25.3 puts the first centre 32.9 px inside the shell; the last column's centre
    // is also 32.9 px from the right edge.
    val gapHalf = cell * 0.5f
    val gridX = left + cell * 0.8f + gapHalf
    val gridY = top + cell * 0.8f + gapHalf
    val dot = cell * 0.22f
    // Lit cells glow at 80% of the glow channel, clamped to 0..1.
    val litAlpha = (r.glow * 0.8f).coerceIn(0f, 1f)
    val lit = mix(matrix, Color.White, 0.80f)
    for (row in 0 until gH) {
        for (col in 0 until gW) {
            // Cell codes: 0 is a dim unlit dot, 1 is lit in the matrix colour, 2 is pink blush,
            // and any other value is lit in the paler colour. Lit cells draw their own glow before
            // the dot.
            val v = k.pixels[row * gW + col]
            val px = gridX + col * cell
            val py = gridY + row * cell
            // Each dot is 74% of a cell, leaving a 26% gap between neighbours. The corner radius
            // is 22% of a cell.
            val dotSize = cell * 0.74f
            val topLeft = Offset(px - dotSize / 2f, py - dotSize / 2f)
            // This local size shadows DrawScope.size inside the loop.
            val size = Size(dotSize, dotSize)
            val corner = CornerRadius(dot)
            when (v) {
                0 -> drawRoundRect(matrix, topLeft, size, corner, alpha = 0.07f)
                2 -> {
                    softGlow(k, Offset(px, py), cell * 1.10f, BLUSH_PINK, 0.45f)
                    drawRoundRect(BLUSH_PINK, topLeft, size, corner, alpha = 0.9f)
                }
                1 -> {
                    softGlow(k, Offset(px, py), cell * 1.15f, matrix, litAlpha)
                    drawRoundRect(matrix, topLeft, size, corner)
                }
                else -> {
                    softGlow(k, Offset(px, py), cell * 1.15f, matrix, litAlpha)
                    drawRoundRect(lit, topLeft, size, corner)
                }
            }
        }
    }

    // Subtle sweeping scan bar (bounded by the shell).
    clipRect(left, top, left + bw, top + bh) {
        // The bar travels from one cell above the shell top to one cell below its bottom over a
        // 3.4 s loop. The clip keeps it inside the shell.
        val sweep = (k.loop01(3400L))
        val ly = top - cell + sweep * (bh + cell * 2f)
        drawRect(Color.White, Offset(left, ly), Size(bw, cell * 1.3f), alpha = 0.045f)
    }

    // Only the sleep icon is drawn for the robot, anchored above the shell's right side.
    drawZzz(k, cx + bw * 0.22f, top - s * 0.03f, s, mix(matrix, Color.White, 0.5f), r.sleepy)
}

/* ########################################################################## */
/* WHISKERS — cat face with twitching ears and glowing eyes                 */
/* ########################################################################## */

private fun DrawScope.drawWhiskers(k: FaceKit) {
    val r = k.rig
    val w = size.width
    val h = size.height
    val s = faceScale(w, h)
    val cx = w / 2f
    // mouthW shifts the face centre down and also sets the talking and smiling mouth widths.
    val mouthW = s * 0.05f
    val cy = h * 0.42f + mouthW + k.breathe * s * 0.008f * r.bounce + k.hop(s, 0.025f)

    val rx = s * 0.38f
    val ry = s * 0.30f
    // Dark fur lightly tinted by the accent, with a highlight 10% toward white.
    val fur = mix(Color(0xFF1C232D), k.accent, 0.10f)
    val furHi = mix(fur, Color.White, 0.10f)
    val innerPink = Color(0xFFFF9EBB)
    val whiskerCol = Color(0xFFEDE8F7)

    softGlow(k, Offset(cx, cy - s * 0.04f), s * 0.55f, k.accent, r.glow * 0.16f)

    // Ears perk up when attentive and droop when sleepy; an occasional short twitch gives life.
    val earOpen = (r.attentive * 8f - r.sleepy * 16f)
    // The left ear twitches during the first 240 ms of each 5.3 s loop, as a half-sine peaking at
    // 11°. The right ear uses a 7.1 s loop with a 2.6 s offset, so the two twitch at different
    // times.
    val twitchT = k.loop01(5300L) * 5300f
    val flutter = if (twitchT < 240f) sin(twitchT / 240f * PI.toFloat()) * 11f else 0f
    val twitchTR = k.loop01(7100L, 2600L) * 7100f
    val flutterR = if (twitchTR < 240f) sin(twitchTR / 240f * PI.toFloat()) * 11f else 0f

    for (side in 0 until 2) {
        val dir = if (side == 0) -1f else 1f
        // Ear triangle: the tip on the outer side at 0.92·rx, an inner base point at 0.28·rx near
        // the top, and the cap point high at 1.55·ry.
        val tipX = cx + dir * rx * 0.92f
        val tipY = cy - ry * 0.40f
        val topX = cx + dir * rx * 0.28f
        val topY = cy - ry * 0.93f
        val capX = cx + dir * rx * 0.84f
        val capY = cy - ry * 1.55f
        val earPath = k.pathB.also { p ->
            p.rewind()
            p.moveTo(tipX, tipY)
            // Stopping 14% short of the cap on each edge and curving through it rounds off the
            // ear's point.
            p.lineTo(capX + (tipX - capX) * 0.14f, capY + (tipY - capY) * 0.14f)
            p.quadraticTo(capX, capY, capX + (topX - capX) * 0.14f, capY + (topY - capY) * 0.14f)
            p.lineTo(topX, topY)
            p.close()
        }
        // Inner ear: the ear triangle shrunk toward its (slightly lowered) centroid.
        val midX = (tipX + topX + capX) / 3f
        // The centroid is lowered 0.012·s. The inner corners sit 55% to 62% of the way out, so the
        // pink triangle stays inside the ear.
        val midY = (tipY + topY + capY) / 3f + s * 0.012f
        k.pathC.rewind()
        k.pathC.moveTo(midX + (tipX - midX) * 0.55f, midY + (tipY - midY) * 0.55f)
        k.pathC.lineTo(midX + (capX - midX) * 0.62f, midY + (capY - midY) * 0.62f)
        k.pathC.lineTo(midX + (topX - midX) * 0.55f, midY + (topY - midY) * 0.55f)
        k.pathC.close()
        // Rotate about the middle of the ear's base.
        val pivot = Offset((tipX + topX) / 2f, (tipY + topY) / 2f)
        // The right ear's angle is negated so the two ears rotate as mirror images about their own
        // base midpoints.
        withTransform({ rotate(degrees = if (side == 0) earOpen + flutter else -(earOpen + flutterR), pivot = pivot) }) {
            drawPath(earPath, fur)
            drawPath(earPath, k.accent, alpha = 0.55f, style = k.stroke(s * 0.009f))
            // The inner ear dims as sleepy rises.
            drawPath(k.pathC, innerPink, alpha = 0.55f - r.sleepy * 0.2f)
        }
    }

    // Body: dark fur with a lighter chest.
    val bodyPath = k.pathA.also { it.rewind(); it.addBlob(cx, cy, rx, ry, bottomFull = 0.90f) }
    drawPath(bodyPath, fur)
    clipPath(bodyPath, ClipOp.Intersect) {
        // Clipped to the body: a lighter chest oval and a faint highlight near the top-left.
        drawOval(furHi, Offset(cx - rx * 0.48f, cy + ry * 0.02f), Size(rx * 0.96f, ry * 0.80f), alpha = 0.90f)
        drawOval(Color.White, Offset(cx - rx * 0.6f, cy - ry * 0.9f), Size(rx * 0.55f, ry * 0.28f), alpha = 0.06f)
    }
    drawPath(bodyPath, k.accent, alpha = 0.55f, style = k.stroke(s * 0.009f))

    val gx = k.gx()
    val gy = k.gy()
    val closeA = k.closeAmt()
    val eyeW = s * 0.068f * r.eyeScale
    val eyeH = s * 0.075f * r.eyeScale * k.eyeOpen() * (1f - closeA * 0.9f)
    val eyeY = cy - s * 0.02f + gy * s * 0.015f
    val happyA = FaceMath.smoothstep(0.35f, 0.8f, r.happy) * (1f - r.sleepy)
    val sleepA = FaceMath.smoothstep(0.35f, 0.8f, r.sleepy)
    // Pupil half-width as a fraction of eyeW: 0.14 at rest, up to 0.66 at full attentive, nudged
    // by pupilScale, then clamped to 0.10..0.70. Narrow when relaxed, rounder when attentive.
    val pupil = (0.14f + r.attentive * 0.52f + (r.pupilScale - 1f) * 0.1f).coerceIn(0.10f, 0.70f)
    val pupilRx = eyeW * pupil
    // Horizontal pupil travel is limited so the pupil stays within 90% of the eye's half-width. It
    // falls to zero when the pupil is already that wide.
    val maxTrack = max(0f, eyeW * 0.9f - pupilRx)

    for (side in 0 until 2) {
        val d = if (side == 0) -1f else 1f
        // Both eyes move 0.02·s per unit of gx.
        val ex = cx + d * s * 0.145f + gx * s * 0.02f
        val eyeGlass = k.accent
        if (eyeH > s * 0.008f) {
            softGlow(k, Offset(ex, eyeY), eyeW * 2.1f, k.accent, r.glow * 0.35f)
            // Here eyeW and eyeH are half-sizes, unlike the full sizes Mochi passes to its ovals.
            drawOval(eyeGlass, Offset(ex - eyeW, eyeY - eyeH), Size(eyeW * 2f, eyeH * 2f))
            val crystal = mix(k.accent, Color.White, 0.40f)
            drawOval(crystal, Offset(ex - eyeW * 0.70f, eyeY + eyeH * 0.05f), Size(eyeW * 1.4f, eyeH * 0.85f), alpha = 0.35f)
            if (eyeH > s * 0.014f) {
                // The pupil shifts 0.38·eyeW per unit of gx, clamped to ±maxTrack.
                val px = (gx * eyeW * 0.38f).coerceIn(-maxTrack, maxTrack)
                val nx = px / eyeW
                // Pupil height follows the eye's ellipse: at offset nx (a fraction of eyeW) it
                // shrinks by sqrt(1 − nx²). Example: nx 0.5 gives 0.86·eyeH·0.866 ≈ 0.745·eyeH.
                val pyH = (0.86f * eyeH) * sqrt(max(0f, 1f - nx * nx))
                val pupilCol = Color(0xFF0B0F14)
                drawOval(pupilCol, Offset(ex + px - pupilRx, eyeY + gy * eyeH * 0.08f - pyH), Size(pupilRx * 2f, pyH * 2f))
            }
            if (eyeH > eyeW * 0.5f) {
                // Highlights appear only while the eye is more than half as tall as it is wide.
                drawCircle(Color.White, eyeW * 0.20f, Offset(ex - eyeW * 0.35f, eyeY - eyeH * 0.42f), alpha = 0.95f)
                drawCircle(Color.White, eyeW * 0.09f, Offset(ex + eyeW * 0.30f, eyeY + eyeH * 0.30f), alpha = 0.80f)
            }
        }
        arcEye(k, ex, eyeY, eyeW * 0.95f, up = true, color = k.accent, alpha = happyA, width = s * 0.02f)
        arcEye(k, ex, eyeY + s * 0.010f, eyeW * 0.95f, up = false, color = k.accent, alpha = sleepA, width = s * 0.018f)
        // blush, visible via BLUSH channel
        drawOval(
            BLUSH_PINK,
            Offset(cx + d * s * 0.215f - s * 0.043f, cy + s * 0.055f),
            Size(s * 0.086f, s * 0.042f),
            alpha = (0.12f + r.blush * 0.45f).coerceIn(0f, 1f)
        )
    }

    // Little triangle nose (pointed down).
    val noseW = s * 0.022f
    val noseY = cy + s * 0.06f
    // pathD holds the nose. It is drawn after the ω arcs, so it sits on top of their meeting
    // point.
    k.pathD.rewind()
    k.pathD.moveTo(cx - noseW, noseY - noseW * 0.45f)
    k.pathD.lineTo(cx + noseW, noseY - noseW * 0.45f)
    val noseBottom = noseY + noseW * 0.55f
    k.pathD.lineTo(cx, noseBottom)
    k.pathD.close()
    // Same talk-over-smile priority and thresholds as cuteMouth, but anchored under the nose tip.
    val open = r.talk
    val smile = FaceMath.smoothstep(0.55f, 1.0f, r.smile) * (1f - r.sleepy)
    val mouthCol = Color(0xFF3A1422)
    // Open mouth while talking, otherwise a small open smile when happy enough.
    if (open > 0.03f && open >= smile * 0.8f) {
        val talkW = mouthW * (1f + open * 0.25f)
        val talkH = s * (0.012f + open * 0.06f)
        // The talking oval starts 0.004·s below the nose tip.
        val talkY = s * 0.004f + noseBottom
        drawOval(mouthCol, Offset(cx - talkW / 2f, talkY), Size(talkW, talkH))
        // The tongue shows once talkH exceeds 0.03·s, which happens for talk above 0.3.
        if (talkH > s * 0.03f) {
            drawOval(TONGUE_PINK, Offset(cx - talkW * 0.28f, talkY + talkH * 0.55f), Size(talkW * 0.56f, talkH * 0.35f))
        }
    } else if (smile > 0.05f) {
        // The smile depth scales with the gated smile. The grin is 2·mouthW wide, with a
        // half-width tongue inside.
        val sm = s * 0.06f * smile
        val lift = s * 0.006f
        drawArc(mouthCol, 0f, 180f, true, Offset(cx - mouthW, noseBottom - sm + lift), Size(mouthW * 2f, sm * 2f))
        drawArc(TONGUE_PINK, 0f, 180f, true, Offset(cx - mouthW * 0.5f, lift + noseBottom), Size(mouthW, sm))
    }
    // "ω" mouth: two small arcs under the nose, a bit wider with the smile.
    val lobe = s * 0.026f * (1f + r.smile.coerceIn(0f, 1f) * 0.2f)
    val lobeD = lobe * 2f
    val lobeY = noseBottom - lobe
    val lineW = s * 0.011f
    // Both lobes are lower semicircles centred on noseBottom, so the ω hangs from the nose tip.
    drawArc(whiskerCol, 0f, 180f, false, Offset(cx - lobeD, lobeY), Size(lobeD, lobeD), alpha = 0.85f, style = k.stroke(lineW))
    drawArc(whiskerCol, 0f, 180f, false, Offset(cx, lobeY), Size(lobeD, lobeD), alpha = 0.85f, style = k.stroke(lineW))
    drawPath(k.pathD, innerPink)
    // Stroking the same path with lineW after filling it enlarges the nose by half the stroke
    // width on every side.
    drawPath(k.pathD, innerPink, style = k.stroke(lineW))
    // Three gently swaying whiskers per side.
    for (side in 0 until 2) {
        val d = if (side == 0) -1f else 1f
        for (j in 0 until 3) {
            // Only the far end sways, with phase offsets per row and per side, so the whiskers
            // move out of step.
            val sway = k.osc(1400L, j * 1.1f + side * 0.7f) * s * 0.005f
            drawLine(
                whiskerCol,
                Offset(cx + d * s * 0.17f, noseY + s * 0.005f + j * s * 0.018f),
                Offset(cx + d * s * 0.43f, noseY - s * 0.035f + j * s * 0.035f + sway),
                s * 0.0065f,
                StrokeCap.Round,
                alpha = 0.55f
            )
        }
    }
    // Icon anchors are relative to the body radii rather than fixed fractions of s.
    drawThinkDots(k, cx + rx * 1.02f, cy - ry * 1.05f, s, mix(k.accent, Color.White, 0.5f), r.ponder)
    drawZzz(k, cx + rx * 1.0f, cy - ry * 0.95f, s, mix(k.accent, Color.White, 0.5f), r.sleepy)
}

/* ########################################################################## */
/* PUFF — cloud-thing, bounces and floats                                   */
/* ########################################################################## */

private fun DrawScope.drawPuff(k: FaceKit) {
    val r = k.rig
    val w = size.width
    val h = size.height
    val s = faceScale(w, h)
    val cx = w / 2f
    // bob swings 0.022·s per unit of the oscillation over 3.2 s; the factor is halved at bounce 0.
    val bob = k.osc(3200L) * s * 0.022f * (0.5f + r.bounce * 0.5f)

    val rx = s * 0.30f
    val cy = h * 0.42f - s * 0.01f + bob + k.hop(s, 0.025f) + k.breathe * s * 0.004f
    val body = mix(Color(0xFFF4F1FF), k.accent, 0.16f)

    // Floating contact shadow stays at ground level while the body floats upward.
    val ground = h * 0.42f + s * 0.43f
    // Dividing by 0.022·s leaves the unitless oscillation-times-bounce factor, and the width
    // changes by 12% per unit. Example: full bounce at the positive peak gives 0.88 of the width.
    val shadowScale = 1f - (bob / (s * 0.022f)) * 0.12f
    val shadowW = s * 0.40f * shadowScale
    drawOval(k.accent, Offset(cx - shadowW / 2f, ground), Size(shadowW, s * 0.05f), alpha = 0.10f)

    // The hem line sits 0.33·s below the dome's centre line.
    val hemY = cy + s * 0.33f
    softGlow(k, Offset(cx, cy + s * 0.08f), s * 0.52f, k.accent, r.glow * 0.18f)

    // Little side puffs that wiggle while happy.
    for (i in 0 until 2) {
        val d = if (i == 0) -1f else 1f
        val bx = cx + d * rx * 0.98f
        // Side puffs wiggle only when happy, on a 420 ms cycle, with the two sides half a cycle
        // apart (phase π).
        val wiggle = r.happy * k.osc(420L, i * PI.toFloat()) * s * 0.025f
        drawOval(body, Offset(bx - s * 0.045f, cy + s * 0.10f - wiggle), Size(s * 0.09f, s * 0.06f))
    }

    // Body: round top with a wavy hem.
    val bodyPath = k.pathA
    bodyPath.rewind()
    val leftX = cx - rx
    bodyPath.moveTo(leftX, cy)
    // The top half is a circular dome of radius rx, using the 0.5523 handle ratio.
    val handle = rx * 0.5523f
    bodyPath.cubicTo(leftX, cy - handle, cx - handle, cy - rx, cx, cy - rx)
    val rightX = cx + rx
    bodyPath.cubicTo(cx + handle, cy - rx, rightX, cy - handle, rightX, cy)
    // The sides flare 4% outward on the way down to the hem.
    val hemRight = cx + rx * 1.04f
    bodyPath.lineTo(hemRight, hemY)
    // The 2.08·rx hem is split into four scallops walked right to left. Each dips 0.075·s below
    // hemY and wobbles ±0.014·s with its own phase.
    val scallop = rx * 2f * 1.04f / 4f
    for (i in 0 until 4) {
        val x0 = hemRight - i * scallop
        val x1 = x0 - scallop
        bodyPath.quadraticTo((x0 + x1) / 2f, hemY + s * 0.075f + k.osc(1500L, i * 1.3f) * s * 0.014f, x1, hemY)
    }
    // close() draws the left flare from (cx − 1.04·rx, hemY) back up to the start point.
    bodyPath.close()
    drawPath(bodyPath, body, alpha = 0.97f)
    clipPath(bodyPath, ClipOp.Intersect) {
        // Clipped to the body: an accent shade near the hem and a white highlight on the dome.
        drawOval(k.accent, Offset(cx - rx * 1.3f, hemY - s * 0.10f), Size(rx * 2.6f, rx), alpha = 0.22f)
        drawOval(Color.White, Offset(cx - rx * 0.75f, cy - rx * 0.85f), Size(rx * 0.60f, rx * 0.38f), alpha = 0.70f)
    }
    drawPath(bodyPath, k.accent, alpha = 0.50f, style = k.stroke(s * 0.008f))

    // Eyes: friend eyes, PUPIL tracks gaze + thinks off to the side.
    val gx = k.gx()
    val gy = k.gy()
    val closeA = k.closeAmt()
    val eyeBase = cy + s * 0.02f
    val eyeY = eyeBase + gy * s * 0.02f
    val gxOff = gx * s * 0.03f
    val eyeW = s * 0.042f * r.eyeScale
    val eyeH = s * 0.058f * r.eyeScale * k.eyeOpen() * (1f - closeA * 0.9f)
    // The lid covers up to 32% when not attentive, ponder lifts it by up to 0.10, and the result
    // is clamped to 0..0.6.
    val lid = (0.32f * (1f - r.attentive) - r.ponder * 0.10f).coerceIn(0f, 0.6f)
    val happyA = FaceMath.smoothstep(0.35f, 0.8f, r.happy) * (1f - r.sleepy)
    val sleepA = FaceMath.smoothstep(0.35f, 0.8f, r.sleepy)

    for (side in 0 until 2) {
        val d = if (side == 0) -1f else 1f
        val ex = cx + d * s * 0.11f + gxOff
        if (eyeH > s * 0.006f) {
            // pathD holds the eye squircle; it is reused as the lid's clip below.
            val squircle = k.pathD.also { it.rewind(); it.addSquircle(ex, eyeY, eyeW, eyeH) }
            drawPath(squircle, INK)
            // topY is the visible top after the lid. The lid fraction is doubled because eyeH is a
            // half-height. Example: lid 0.32 gives topY = eyeY − 0.36·eyeH.
            val topY = eyeY - eyeH + lid * 2f * eyeH
            if (eyeH > s * 0.02f) {
                val shr = eyeW * 0.30f
                // The highlight stays below the lid edge, but never above 30% of the half-height
                // from centre.
                val ey = max(topY + shr * 1.3f, eyeY - eyeH * 0.30f)
                drawCircle(Color.White, shr, Offset(ex - shr, ey), alpha = 0.90f)
            }
            // Puff's SOFT HEAVY-LID hood: the eye shoulder slides DOWN over the
            // upper iris, following the squircle outline, so tired/sleepy is a
            // different eye SHAPE — not an arc dropped onto an open eye.
            if (lid > 0.03f) {
                // The hood is a body-coloured oval whose bottom edge sits at topY. Clipped to the
                // eye, it covers the upper part, and its ink outline under the same clip becomes
                // the lid line.
                val hoodHeight = eyeH * 2.4f
                val hoodTop = Offset(ex - eyeW * 1.5f, topY - hoodHeight)
                val hoodSize = Size(eyeW * 3f, hoodHeight)
                clipPath(squircle, ClipOp.Intersect) {
                    drawOval(body, hoodTop, hoodSize)
                    drawOval(INK, hoodTop, hoodSize, style = k.stroke(s * 0.011f))
                }
            }
        }
        // The crescents are wider than the eye (1.1·eyeW); the sleep one sits 0.008·s lower.
        arcEye(k, ex, eyeY, eyeW * 1.1f, up = true, color = INK, alpha = happyA, width = s * 0.017f)
        arcEye(k, ex, eyeY + s * 0.008f, eyeW * 1.1f, up = false, color = INK, alpha = sleepA, width = s * 0.016f)
        // soft blush under the eye via BLUSH channel
        drawOval(
            BLUSH_PINK,
            Offset(ex + d * s * 0.05f - s * 0.04f, eyeY + s * 0.045f),
            Size(s * 0.08f, s * 0.04f),
            alpha = (0.25f + r.blush * 0.5f).coerceIn(0f, 1f)
        )
    }

    // Tiny smile + ponder offset.
    cuteMouth(k, cx + gxOff * 0.4f + r.ponder * s * 0.02f, eyeY + s * 0.075f, s, 0.85f,
        line = INK, inside = Color(0xFF3B1830), lineWidth = s * 0.012f)

    // A pale tint shared by the think dots and the zzz.
    val tint = mix(k.accent, Color.White, 0.55f)
    drawThinkDots(k, cx + rx * 0.80f, cy - rx, s, tint, r.ponder)
    // Listen waves use eyeBase, so they ignore the vertical eye offset.
    drawListenWaves(k, cx + rx + s * 0.07f, eyeBase, s, k.accent, r.attentive, facing = 1f)
    drawListenWaves(k, cx - rx - s * 0.07f, eyeBase, s, k.accent, r.attentive, facing = -1f)
    drawZzz(k, cx + rx * 0.85f, cy - rx * 0.80f, s, tint, r.sleepy)
}

/* ########################################################################## */
/* STARRY — big sparkly eyes                                                */
/* ########################################################################## */

private fun DrawScope.drawStarry(k: FaceKit) {
    val r = k.rig
    val w = size.width
    val h = size.height
    val s = faceScale(w, h)
    val cx = w / 2f
    // Breath is scaled by bounce, and hop is added, as in the other soft faces.
    val cy = h * 0.42f + k.breathe * s * 0.008f * r.bounce + k.hop(s, 0.02f)
    val accent = k.accent

    val gx = k.gx()
    val gy = k.gy()
    val closeA = k.closeAmt()

    // Tall eyes; closing shrinks them vertically. [eyeTall] is the full open height.
    val eyeW = s * 0.170f * r.eyeScale
    // eyeTall is the full open height. The iris position below uses it, so closing does not move
    // the iris.
    val eyeTall = s * 0.235f * r.eyeScale
    // At closeAmt 1, 8% of the height remains.
    val eyeH = k.eyeOpen() * eyeTall * (1f - 0.92f * closeA)

    val scleraCol = Color(0xFFF5F6FF)
    // The iris is the accent darkened 55% toward near-black.
    val irisCol = mix(accent, Color(0xFF0A0614), 0.55f)
    val pupilCol = Color(0xFF120B20)
    val happyA = FaceMath.smoothstep(0.35f, 0.8f, r.happy) * (1f - r.sleepy)
    val sleepA = FaceMath.smoothstep(0.35f, 0.8f, r.sleepy)
    val eyeInk = mix(accent, Color.White, 0.12f)
    val hlCol = mix(accent, Color.White, 0.45f)

    softGlow(k, Offset(cx, cy), s * 0.55f, k.accent, r.glow * 0.12f)

    for (side in 0 until 2) {
        val d = if (side == 0) -1f else 1f
        // The eyes move only 0.012·s per unit of gx; the iris inside them moves further.
        val ex = cx + d * s * 0.18f + gx * s * 0.012f

        // Sclera, with the iris clipped inside it.
        if (eyeH > s * 0.010f) {
            // pathA is the sclera. k = 0.66 gives a squarer outline than the default circle
            // handles.
            k.pathA.rewind()
            k.pathA.addSquircle(ex, cy, eyeW / 2f, eyeH / 2f, k = 0.66f)
            drawPath(k.pathA, scleraCol)

            clipPath(k.pathA, ClipOp.Intersect) {
                // Iris half-width is 0.34·eyeW, scaled by pupilScale around 0.9 to 1.0. The iris
                // is 22% taller than wide.
                val rx = eyeW * 0.34f * (0.9f + r.pupilScale * 0.1f)
                val ry = rx * 1.22f
                val px = ex + gx * eyeW * 0.16f
                // The iris sits 4% of the full height below centre and shifts with gy. The clip
                // hides whatever falls outside the sclera.
                val py = cy + gy * eyeTall * 0.12f + eyeTall * 0.04f
                drawOval(irisCol, Offset(px - rx, py - ry), Size(rx * 2f, ry * 2f))
                drawOval(accent, Offset(px - rx * 0.82f, py - ry * 0.78f), Size(rx * 1.64f, ry * 1.70f))
                drawOval(hlCol, Offset(px - rx * 0.62f, py + ry * 0.05f), Size(rx * 1.24f, ry * 0.78f), alpha = 0.85f)
                val pr = rx * 0.40f * r.pupilScale
                drawOval(pupilCol, Offset(px - pr, py - pr * 1.15f), Size(pr * 2f, pr * 2.3f))
                // Shade band along the top edge of the eye.
                drawRect(irisCol, Offset(ex - eyeW, cy - eyeH / 2f), Size(eyeW * 2f, eyeH * 0.16f), alpha = 0.35f)
                drawOval(Color.White, Offset(px - rx * 0.62f, py - ry * 0.72f), Size(rx * 0.62f, ry * 0.5f))
                drawCircle(Color.White, rx * 0.16f, Offset(px + rx * 0.42f, py + ry * 0.38f), alpha = 0.9f)
            }
        }

        // Upper lash with an outer flick, plus a short lower lash; fades as the eye closes.
        val a = (1f - closeA).coerceIn(0f, 1f)
        // The lashes fade out with closeAmt and are skipped once nearly invisible.
        if (a > 0.02f) {
            val lashY = cy - eyeH / 2f
            // span carries the side sign, so on the left eye the curve mirrors and the flick still
            // points outward.
            val span = d * eyeW
            val flickX = ex + span * 0.56f
            k.pathB.rewind()
            k.pathB.moveTo(ex - span * 0.52f, lashY + eyeH * 0.22f)
            k.pathB.cubicTo(
                ex - span * 0.30f, lashY - s * 0.012f,
                ex + span * 0.25f, lashY - s * 0.014f,
                flickX, lashY + eyeH * 0.12f
            )
            // The flick is a short line from the curve's end, rising and moving outward by 0.02·s.
            k.pathB.lineTo(flickX + d * s * 0.02f, lashY - s * 0.006f)
            drawPath(k.pathB, eyeInk, alpha = a, style = k.stroke(s * 0.018f))
            // The lower lash appears only once the eye is taller than 0.02·s, at half the upper
            // lash's alpha.
            if (eyeH > s * 0.02f) {
                val lowerY = cy + eyeH / 2f + s * 0.008f
                val lowerW = eyeW * 0.16f
                drawLine(eyeInk, Offset(ex - lowerW, lowerY), Offset(ex + lowerW, lowerY), s * 0.006f, StrokeCap.Round, alpha = a * 0.5f)
            }
        }

        // The crescents use the accent-tinted ink; the sleep one sits 0.02·s lower.
        arcEye(k, ex, cy, eyeW * 0.5f, up = true, color = eyeInk, alpha = happyA, width = s * 0.022f)
        arcEye(k, ex, cy + s * 0.02f, eyeW * 0.5f, up = false, color = eyeInk, alpha = sleepA, width = s * 0.020f)

        // Brows lift when attentive or happy and drop when sleepy; ponder raises
        // the left one and lowers the right one.
        val browY = cy - eyeTall * 0.64f -
            (r.attentive * s * 0.025f + r.happy * s * 0.012f - r.sleepy * s * 0.012f) -
            r.ponder * (if (side == 0) s * 0.028f else -s * 0.008f)
        // Brow half-width is 36% of the eye width. The ends sit 0.006·s below browY and the middle
        // peaks via the control point.
        val browHalf = eyeW * 0.36f
        val browEnd = browY + s * 0.006f
        // pathC holds the brow. It is left open and only stroked.
        val brow = k.pathC.also { p ->
            p.rewind()
            p.moveTo(ex - browHalf, browEnd)
            p.quadraticTo(ex, browY - s * 0.018f, ex + browHalf, browEnd)
        }
        drawPath(brow, Color.White, alpha = 0.85f, style = k.stroke(s * 0.011f))

        // Cheek blush plus shy diagonal lines when the blush runs high.
        val sk = cx + d * s * 0.20f
        val sy = cy + s * 0.165f
        drawOval(
            Color(0xFFFF9EC0),
            Offset(sk - s * 0.05f, sy - s * 0.022f),
            Size(s * 0.10f, s * 0.044f),
            alpha = (0.40f + r.blush * 0.45f).coerceIn(0f, 1f)
        )
        // Shy lines start at blush 0.6 and reach full strength at 1.
        val shy = FaceMath.smoothstep(0.6f, 1f, r.blush)
        if (shy > 0.02f) {
            // Three parallel diagonal strokes, 0.022·s apart, across each cheek.
            for (i in -1..1) {
                val hx = sk + i * s * 0.022f
                drawLine(Color(0xFFFFC2D4), Offset(hx + s * 0.008f, sy - s * 0.014f), Offset(hx - s * 0.008f, sy + s * 0.014f), s * 0.005f, StrokeCap.Round, alpha = shy * 0.8f)
            }
        }
    }

    // The mouth sits 0.195·s below centre and shifts right with ponder, at 90% scale.
    cuteMouth(
        k, cx + r.ponder * s * 0.02f, cy + s * 0.195f, s, 0.9f,
        line = Color(0xFFE8E4F5), inside = Color(0xFF6B1F3A), lineWidth = s * 0.011f
    )

    // Twinkle 4-point sparkles + behavior icons.
    val tw1 = 0.55f + 0.45f * ((k.osc(900L) + 1f) * 0.5f)
    val tw2 = 0.55f + 0.45f * ((k.osc(1300L, 2f) + 1f) * 0.5f)
    // The sparkles show with happy, or with 80% of attentive, whichever is larger.
    val glow1 = max(r.happy, r.attentive * 0.8f)
    val mixCol = mix(accent, Color.White, 0.60f)
    val spark1X = cx + s * 0.18f + eyeW * 0.72f
    // Both sparkles reuse pathD; the first is drawn before the second refills it.
    drawSparkle(k.pathD, spark1X, cy - eyeTall * 0.55f, s * 0.032f * tw1, mixCol, glow1 * tw1)
    val spark2X = cx - s * 0.18f - eyeW * 0.78f
    // The second sparkle sits outside the left eye, slightly below centre, with a slower twinkle.
    drawSparkle(k.pathD, spark2X, cy + eyeTall * 0.12f, s * 0.022f * tw2, mixCol, glow1 * tw2)
    // Think dots and zzz both sit above the right eye, placed by the full open eye height.
    drawThinkDots(k, cx + s * 0.33f, cy - eyeTall * 0.95f, s, mixCol, r.ponder)
    drawZzz(k, cx + s * 0.30f, cy - eyeTall * 0.70f, s, mixCol, r.sleepy)
}
