/*
 * Smooths a face's expression, talking mouth and colour toward targets that change from frame to
 * frame. advance is called once per frame with the elapsed time. Its first call copies the targets
 * directly. Each later call eases every expression field, the talk level and the RGB channels
 * toward their targets through FaceMath.ease, each group with its own time constant. The public
 * fields are read by callers and written only here. snap jumps the expression fields without
 * touching colour or talk.
 */
package online.telderia.floravivo

import kotlin.math.abs

class FaceRig(
    private val expressionTauMs: Float = 170f,
    private val talkOpenTauMs: Float = 45f,
    private val talkCloseTauMs: Float = 90f,
    private val colorTauMs: Float = 220f,
) {
    private companion object {
        /**
         * Longer gaps, such as resuming after a pause, are fed to ease as at most 100 ms, so a
         * stall cannot make values leap.
         */
        const val MAX_DT_MS = 100L
        /**
         * This is half of one 8-bit step on the 0..1 scale (1/510), so a channel that close to its
         * target is set exactly to it.
         */
        const val COLOR_SNAP = 2f / 1020f
    }

    var openness = 1f;  private set
    var eyeScale = 1f;  private set
    var pupilScale = 1f; private set
    var happy = 0f;     private set
    var sleepy = 0f;    private set
    var smile = 0f;     private set
    var blush = 0f;     private set
    var lookX = 0f;     private set
    var lookY = 0f;     private set
    var bounce = 1f;    private set
    var glow = 1f;      private set
    var attentive = 0f; private set
    var ponder = 0f;    private set
    var talk = 0f;      private set

    var red = 0f;       private set
    var green = 0f;     private set
    var blue = 0f;      private set

    var clockMs = 0L;   private set

    /**
     * Stays false until the first advance, which seeds every value from its target instead of
     * easing from the defaults above.
     */
    private var primed = false

    fun advance(dtMs: Long, target: FaceExpression, speaking: Boolean, targetArgb: Int) {
        val dt = dtMs.coerceIn(0, MAX_DT_MS)
        clockMs += dt
        // Alpha is ignored and each channel is scaled to 0..1, so 0xFF8040 gives red 1, green
        // about 0.502 and blue about 0.251.
        val tRed = ((targetArgb shr 16) and 0xFF) / 255f
        val tGreen = ((targetArgb shr 8) and 0xFF) / 255f
        val tBlue = (targetArgb and 0xFF) / 255f

        if (!primed) {
            primed = true
            snap(target)
            red = tRed; green = tGreen; blue = tBlue
            talk = if (speaking) FaceMath.talkOpenness(clockMs) else 0f
            return
        }

        openness = FaceMath.ease(openness, target.openness, dt, expressionTauMs)
        eyeScale = FaceMath.ease(eyeScale, target.eyeScale, dt, expressionTauMs)
        pupilScale = FaceMath.ease(pupilScale, target.pupilScale, dt, expressionTauMs)
        happy = FaceMath.ease(happy, target.happy, dt, expressionTauMs)
        sleepy = FaceMath.ease(sleepy, target.sleepy, dt, expressionTauMs)
        smile = FaceMath.ease(smile, target.smile, dt, expressionTauMs)
        blush = FaceMath.ease(blush, target.blush, dt, expressionTauMs)
        lookX = FaceMath.ease(lookX, target.lookX, dt, expressionTauMs)
        lookY = FaceMath.ease(lookY, target.lookY, dt, expressionTauMs)
        bounce = FaceMath.ease(bounce, target.bounce, dt, expressionTauMs)
        glow = FaceMath.ease(glow, target.glow, dt, expressionTauMs)
        attentive = FaceMath.ease(attentive, target.attentive, dt, expressionTauMs)
        ponder = FaceMath.ease(ponder, target.ponder, dt, expressionTauMs)

        val liveTalk = if (speaking) FaceMath.talkOpenness(clockMs) else 0f
        // The mouth opens with the shorter default constant (45 ms) and closes with the longer one
        // (90 ms); once speaking stops the target is 0, so the mouth eases shut.
        val talkTau = if (liveTalk > talk) talkOpenTauMs else talkCloseTauMs
        talk = FaceMath.ease(talk, liveTalk, dt, talkTau).coerceIn(0f, 1f)

        red = settle(FaceMath.ease(red, tRed, dt, colorTauMs), tRed)
        green = settle(FaceMath.ease(green, tGreen, dt, colorTauMs), tGreen)
        blue = settle(FaceMath.ease(blue, tBlue, dt, colorTauMs), tBlue)
    }

    private fun settle(v: Float, target: Float): Float =
        if (abs(v - target) < COLOR_SNAP) target else v

    fun snap(target: FaceExpression) {
        openness = target.openness; eyeScale = target.eyeScale; pupilScale = target.pupilScale
        happy = target.happy; sleepy = target.sleepy; smile = target.smile; blush = target.blush
        lookX = target.lookX; lookY = target.lookY; bounce = target.bounce; glow = target.glow
        attentive = target.attentive; ponder = target.ponder
    }
}
