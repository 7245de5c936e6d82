/*
 * Draws a companion face on a 100-by-100 logical canvas, reading the current state from
 * stateProvider on every onDraw and falling back to FacePack.DEFAULT when there is none. ORBIT and
 * SPECTRUM are centred, uniformly scaled and drawn by drawElectronic. Every other pack is
 * stretched to the view and layered in painter's order: backdrop, rear accessories, head, cheeks,
 * eyes, then mouth. One Paint and one Path are shared, and fill, stroke and triangle reconfigure
 * them, so each shape must set its own colour and style first. Redraws are re-posted only while an
 * electronic face is visible and speaking, listening or busy.
 */
package online.telderia.floravivo.hands

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.SystemClock
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

import online.telderia.floravivo.ElectronicFaceMotion
import online.telderia.floravivo.FaceMath
import online.telderia.floravivo.FacePack

/**
 * Android View that draws the selected [FacePack] geometrically.
 */
class CompanionFaceView(
    context: Context,
    private val stateProvider: () -> FloraCompanion.State?,
) : View(context) {

    /**
     * Shared by every shape. fill and stroke overwrite the colour and style, but stroke width, cap
     * and join carry over from whichever call set them last.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    /**
     * Blends each channel 35% of the original with 65% white and forces full alpha. For
     * 0xFF34E0E8, red 0x34 = 52 gives 52*0.35 + 165.75 = 183.95, truncated to 183.
     */
    private fun pale(argb: Long): Long {
        val r = ((argb shr 16) and 0xFF) * 0.35 + 255 * 0.65
        val g = ((argb shr 8) and 0xFF) * 0.35 + 255 * 0.65
        val b = (argb and 0xFF) * 0.35 + 255 * 0.65
        return 0xFF000000 or (r.toLong() shl 16) or (g.toLong() shl 8) or b.toLong()
    }

    private fun fill(color: Long) {
        paint.color = color.toInt()
        paint.style = Paint.Style.FILL
    }

    private fun stroke(color: Long, width: Float) {
        paint.color = color.toInt()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = width
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
    }

    private fun drawElectronic(canvas: Canvas, pack: FacePack, state: FloraCompanion.State?) {
        val now = SystemClock.uptimeMillis()
        // The mouth-driven openness applies only while speaking, and listening is an on/off 0 or
        // 1. Both feed a single activity value that drives every animated size below.
        val openness = if (state?.speaking == true) FaceMath.talkOpenness(now) else 0f
        val listen = if (state?.listening == true) 1f else 0f
        val activity = ElectronicFaceMotion.activity(openness, listen)
        val accent = state?.accent ?: 0xFF34E0E8
        val bright = pale(accent)
        val cx = 50f
        val cy = 50f

        // Coordinates here are in the 0..100 box because onDraw has already translated and scaled
        // the canvas.
        fill(0xFF081B26)
        canvas.drawCircle(cx, cy, 45f, paint)
        stroke(tint(accent, 0x33), 3f)
        canvas.drawCircle(cx, cy, 41f, paint)

        if (pack == FacePack.ORBIT) {
            for (ring in 0..2) {
                path.reset()
                // Steps run 0..96, so the last point sits at angle 2π, on top of the first, before
                // close().
                val samples = 96
                for (step in 0..samples) {
                    val a = (step * 2 * Math.PI / samples).toFloat()
                    // The ring base radii are 25, 29.7 and 34.4.
                    val base = 25f + ring * 4.7f
                    // The offset is multiplied by 100 to turn it into canvas units of the 100-unit
                    // box.
                    val radius = base + ElectronicFaceMotion.radialOffset(a, now, activity, ring) * 100f
                    val x = cx + radius * cos(a.toDouble()).toFloat()
                    val y = cy + radius * sin(a.toDouble()).toFloat()
                    if (step == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                path.close()
                // The middle ring uses the pale colour, and the innermost ring gets the thickest
                // line.
                stroke(if (ring == 1) bright else accent, if (ring == 0) 1.2f else 0.7f)
                canvas.drawPath(path, paint)
            }
            // The phase result is treated as radians and converted to the degrees drawArc expects.
            val sweep = ElectronicFaceMotion.phase(now, 12_000) * 180f / Math.PI.toFloat()
            stroke(bright, 1f)
            // The arc starts 25° behind the sweep angle and widens from 50° to 110° while busy.
            canvas.drawArc(
                11f,
                11f,
                89f,
                89f,
                sweep - 25f,
                if (state?.busy == true) 110f else 50f,
                false,
                paint,
            )
            fill(bright)
            // The core dot grows with activity: radius 2.5 at activity 0, 4.9 at activity 1.
            canvas.drawCircle(cx, cy, 2.5f + activity * 2.4f, paint)
            stroke(accent, 0.7f)
            canvas.drawCircle(cx, cy, 8.6f + activity * 2.5f, paint)
            return
        }

        // FacePack.SPECTRUM
        for (index in 0 until 48) {
            // 48 spokes spaced 7.5° apart.
            val a = (index * 2 * Math.PI / 48).toFloat()
            // Each spoke starts on the radius-26 circle and extends outward by spokeLength
            // converted to canvas units.
            val radius = ElectronicFaceMotion.spokeLength(index, now, activity) * 100f
            // Every fourth spoke, 12 in all, is drawn in the pale colour.
            stroke(if (index % 4 == 0) bright else accent, 1.1f)
            canvas.drawLine(
                cx + 26f * cos(a.toDouble()).toFloat(),
                cy + 26f * sin(a.toDouble()).toFloat(),
                cx + (26f + radius) * cos(a.toDouble()).toFloat(),
                cy + (26f + radius) * sin(a.toDouble()).toFloat(),
                paint,
            )
        }
        val arcStart = ElectronicFaceMotion.phase(now, 18_000) * 180f / Math.PI.toFloat()
        stroke(accent, 0.8f)
        // Three arcs start 120° apart. Sweeps of 78° or 98° leave gaps of 42° or 22°.
        for (segment in 0..2) {
            canvas.drawArc(
                12.5f,
                12.5f,
                87.5f,
                87.5f,
                arcStart + segment * 120f,
                if (state?.busy == true) 98f else 78f,
                false,
                paint,
            )
        }
        stroke(bright, 0.6f)
        canvas.drawCircle(cx, cy, 19.3f, paint)

        path.reset()
        // 49 samples span x = 36 to 64.
        for (index in 0..48) {
            val fraction = index / 48f
            val x = 36f + fraction * 28f
            // The sin(index·π/48) envelope is zero at both ends, which pins the endpoints to cy.
            // Peak amplitude is 0.8 when idle and 7.8 at activity 1.
            val y = cy + sin(0.64f * index - ElectronicFaceMotion.phase(now, 1_500)) *
                sin(index * Math.PI.toFloat() / 48f) * (0.8f + activity * 7f)
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        stroke(bright, 1.4f)
        canvas.drawPath(path, paint)
        fill(accent)
        canvas.drawCircle(50f, 61.5f, 1.1f, paint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // This save count is restored on both exit paths, so the transforms never leak into later
        // draws.
        val save = canvas.save()
        val state = stateProvider()
        val pack = state?.facePack ?: FacePack.DEFAULT
        val accent = state?.accent ?: 0xFF34E0E8

        if (pack == FacePack.ORBIT || pack == FacePack.SPECTRUM) {
            // Electronic faces keep their aspect ratio and are centred.
            val sc = min(width, height) / 100f
            val dx = (width - 100f * sc) / 2f
            val dy = (height - 100f * sc) / 2f
            canvas.translate(dx, dy)
            canvas.scale(sc, sc)
            drawElectronic(canvas, pack, state)
            // Restored before the early return, because the restore at the end of the method is
            // skipped on this path.
            canvas.restoreToCount(save)
            // Re-posting only while active and visible makes the animation stop on its own once
            // the face goes idle or off screen.
            if (isAttachedToWindow &&
                isShown &&
                windowVisibility == VISIBLE &&
                (state?.speaking == true || state?.listening == true || state?.busy == true)
            ) {
                postInvalidateOnAnimation()
            }
            return
        }

        // Classic packs are stretched non-uniformly to fill the whole view.
        canvas.scale(width / 100f, height / 100f)
        val skin = when (pack) {
            FacePack.CLASSIC -> 0xFF174B54
            FacePack.MOCHI -> 0xFFF5CDDD
            FacePack.BITBOT -> 0xFFA0D5C2
            FacePack.WHISKERS -> 0xFF34394B
            FacePack.PUFF -> 0xFFDCEAF5
            FacePack.STARRY -> 0xFFCCBDE9
            FacePack.PUMPKIN -> 0xFFFFBA60
            FacePack.BUTLER -> 0xFFB8D3E0
            FacePack.BUNNY -> 0xFFF7E7E6
            FacePack.SPROUT -> 0xFFA7E5CB
            // This branch is never reached here, but the when must be exhaustive to produce a
            // value.
            FacePack.ORBIT, FacePack.SPECTRUM -> 0xFF0D242E
        }
        // Only WHISKERS and CLASSIC draw features in the accent colour; every other pack uses the
        // fixed dark ink.
        val ink = if (pack != FacePack.WHISKERS && pack != FacePack.CLASSIC) 0xFF29454F else accent

        fill(tint(accent, 0x33))
        // A translucent accent halo drawn first, so the head covers most of it.
        canvas.drawOval(7f, 14f, 93f, 99f, paint)

        // Accessories drawn behind the head
        when (pack) {
            FacePack.BITBOT -> {
                fill(0xFF6EAF9E)
                canvas.drawRoundRect(47f, 7f, 53f, 28f, 3f, 3f, paint)
                fill(0xFFFFDF83)
                canvas.drawCircle(50f, 8f, 5f, paint)
            }
            FacePack.WHISKERS -> {
                // Drawn before the head so that the head hides the ears' bases.
                triangle(canvas, skin, 15f, 41f, 15f, 8f, 39f, 27f)
                triangle(canvas, skin, 61f, 27f, 85f, 8f, 85f, 41f)
                triangle(canvas, 0xFFDB9DAB, 20f, 29f, 20f, 17f, 31f, 26f)
                triangle(canvas, 0xFFDB9DAB, 69f, 26f, 80f, 17f, 80f, 29f)
            }
            FacePack.PUMPKIN -> {
                fill(0xFF64966E)
                canvas.drawRoundRect(44f, 7f, 56f, 29f, 5f, 5f, paint)
                triangle(canvas, 0xFF83BA78, 53f, 18f, 61f, 6f, 74f, 12f)
            }
            FacePack.BUNNY -> {
                fill(skin)
                canvas.drawOval(21f, 2f, 43f, 48f, paint)
                canvas.drawOval(57f, 2f, 79f, 48f, paint)
                fill(0xFFEAB9C8)
                canvas.drawOval(27f, 8f, 37f, 36f, paint)
                canvas.drawOval(63f, 8f, 73f, 36f, paint)
            }
            FacePack.SPROUT -> {
                fill(0xFF3C9471)
                canvas.drawOval(28f, 7f, 52f, 29f, paint)
                fill(0xFF81C987)
                canvas.drawOval(49f, 3f, 75f, 26f, paint)
            }
            else -> Unit
        }

        fill(skin)
        val cornerRadius = if (pack == FacePack.BITBOT) 14f else 34f
        // BITBOT gets smaller corners for a boxier head.
        canvas.drawRoundRect(12f, 24f, 88f, 93f, cornerRadius, cornerRadius, paint)
        if (pack == FacePack.PUFF) {
            canvas.drawCircle(28f, 30f, 14f, paint)
            canvas.drawCircle(48f, 26f, 18f, paint)
            canvas.drawCircle(72f, 32f, 14f, paint)
        }
        if (pack == FacePack.PUMPKIN) {
            // Sets the stroke by hand, so the cap and join remain whatever an earlier stroke or
            // line left.
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.5f
            paint.color = 0xFFE89B49.toInt()
            canvas.drawArc(21f, 25f, 45f, 92f, 100f, 160f, false, paint)
            canvas.drawArc(55f, 25f, 79f, 92f, 280f, 160f, false, paint)
        }
        if (pack == FacePack.BUTLER) {
            fill(0xFF344455)
            canvas.drawRoundRect(25f, 7f, 75f, 30f, 5f, 5f, paint)
            canvas.drawRoundRect(17f, 27f, 83f, 34f, 4f, 4f, paint)
            fill(0xFF8BBEE0)
            canvas.drawRect(25f, 22f, 75f, 27f, paint)
            triangle(canvas, 0xFFF4F0DF, 28f, 85f, 48f, 91f, 39f, 98f)
            triangle(canvas, 0xFFF4F0DF, 72f, 85f, 52f, 91f, 61f, 98f)
            triangle(canvas, 0xFFD58FB0, 37f, 88f, 50f, 92f, 37f, 98f)
            triangle(canvas, 0xFFD58FB0, 63f, 88f, 50f, 92f, 63f, 98f)
        }

        // Cheeks
        fill(0x99F58F9D)
        canvas.drawOval(20f, 65f, 33f, 74f, paint)
        canvas.drawOval(67f, 65f, 80f, 74f, paint)

        // Eyes open wider while listening
        val eyeTop = if (state?.listening == true) 41f else 44f
        // Each eye's bottom is fixed at 65, so raising eyeTop while listening makes the eye
        // taller.
        for (eyeX in listOf(35f, 65f)) {
            fill(ink)
            if (pack != FacePack.CLASSIC && pack != FacePack.BITBOT) {
                canvas.drawOval(eyeX - 8f, eyeTop, eyeX + 8f, 65f, paint)
            } else {
                canvas.drawRoundRect(eyeX - 9f, eyeTop, eyeX + 9f, 65f, 6f, 6f, paint)
            }
            fill(0xFFFFFFFF)
            // Two white highlights, placed relative to eyeTop and the eye centre.
            canvas.drawCircle(eyeX - 2.5f, eyeTop + 5f, 3f, paint)
            canvas.drawCircle(eyeX + 3f, 60f, 1.2f, paint)
        }

        if (pack == FacePack.STARRY) {
            for (starX in listOf(18f, 82f)) {
                fill(0xFFFFE9A4)
                path.reset()
                path.moveTo(starX, 40f)
                path.lineTo(starX + 3f, 46f)
                path.lineTo(starX + 7f, 49f)
                path.lineTo(starX + 3f, 52f)
                path.lineTo(starX, 58f)
                path.lineTo(starX - 3f, 52f)
                path.lineTo(starX - 7f, 49f)
                path.lineTo(starX - 3f, 46f)
                path.close()
                canvas.drawPath(path, paint)
            }
        }

        if (pack == FacePack.BUNNY || pack == FacePack.WHISKERS) {
            triangle(canvas, 0xFFE5A1B4, 46f, 70f, 54f, 70f, 50f, 75f)
        }

        // This stroke setup is used by the whiskers, the brows and the resting mouth curve below.
        paint.color = ink.toInt()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2.6f
        paint.strokeCap = Paint.Cap.ROUND
        if (pack == FacePack.WHISKERS) {
            canvas.drawLine(18f, 71f, 30f, 74f, paint)
            canvas.drawLine(19f, 80f, 30f, 79f, paint)
            canvas.drawLine(70f, 74f, 82f, 71f, paint)
            canvas.drawLine(70f, 79f, 81f, 80f, paint)
        }
        // Busy adds two arched brows above the eyes.
        if (state?.busy == true) {
            canvas.drawArc(27f, 34f, 43f, 43f, 195f, 125f, false, paint)
            canvas.drawArc(57f, 32f, 73f, 41f, 200f, 120f, false, paint)
        }
        // The speaking branch switches to fill for an open mouth with a tongue. The else branch
        // relies on the stroke style set above to draw a closed smile.
        if (state?.speaking == true) {
            fill(ink)
            canvas.drawOval(43f, 76f, 57f, 87f, paint)
            fill(0xFFEE9DAA)
            canvas.drawOval(46f, 82f, 54f, 86f, paint)
        } else {
            path.reset()
            path.moveTo(41f, 77f)
            path.quadTo(50f, 85f, 59f, 77f)
            canvas.drawPath(path, paint)
        }
        canvas.restoreToCount(save)
    }

    /**
     * Replaces the alpha byte while keeping the RGB; for example, alpha 0x33 gives 51 out of 255.
     */
    private fun tint(color: Long, alpha: Int): Long =
        (alpha.toLong() shl 24) or (color and 0x00FFFFFF)

    /**
     * Resets the shared path, so callers must not hold a path in progress across this call.
     */
    private fun triangle(canvas: Canvas, color: Long, x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        fill(color)
        path.reset()
        path.moveTo(x1, y1)
        path.lineTo(x2, y2)
        path.lineTo(x3, y3)
        path.close()
        canvas.drawPath(path, paint)
    }
}
