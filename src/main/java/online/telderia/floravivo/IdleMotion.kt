/*
 * Drives per-frame idle animation values from one running clock: each update clamps energy and
 * frame delta, advances the clock, then derives a breathing sine, a four-phase blink ramp,
 * randomly timed gaze offsets and a slow head-tilt sine. Blink and saccade waits and gaze targets
 * come from one SplitMix64 stream, so the outputs depend on the seed and on the order and sizes of
 * update calls. While speaking, gaze and tilt read zero and the saccade timer keeps restarting.
 * reset rewinds the clock and clears the primed flags, so the next update schedules both waits
 * again.
 */
package online.telderia.floravivo

import kotlin.math.PI
import kotlin.math.sin

/**
 * Living-idle motion: breathing sine, randomized blinks, saccades and a subtle head tilt.
 *
 * Stateful but side-effect-free: feed [update] a frame delta and read the produced values.
 * Deterministic for a given seed.
 *
 * Energy is clamped to [Config.energyMin]..[Config.energyMax]; higher energy shortens the
 * waits between blinks and between saccades.
 */
class IdleMotion(
    private val cfg: Config = Config(),
    seed: Long = 23_047_803_576_671_981L,
) {

    data class Config(
        val breathePeriodMs: Long = 5_000L,   // 5 s breathing cycle
        val breatheAmplitude: Float = 1.0f,   // peak of the breathing sine
        val blinkBaseIntervalMs: Long = 2_500L,  // base blink interval ~2.5 s
        val blinkIntervalJitterMs: Long = 3_500L, // up to 3.5 s extra jitter
        val blinkCloseMs: Long = 63L,
        val blinkHoldMs: Long = 50L,
        val blinkOpenMs: Long = 138L,
        val saccadeBaseIntervalMs: Long = 1_500L,
        val saccadeIntervalJitterMs: Long = 2_500L,
        val saccadeRangeX: Float = 0.3f,      // ± range
        val saccadeRangeY: Float = 0.2f,
        val headTiltPeriodMs: Long = 11_000L,
        val headTiltDegrees: Float = 2.0f,
        val energyMin: Float = 0.4f,
        val energyMax: Float = 2.2f,
    )

    /** One frame's produced values. */
    data class Sample(
        val breathe: Float,        // -amp..+amp sine
        val blinkOpen: Float,      // 0 closed .. 1 open
        val saccadeX: Float,       // ±range
        val saccadeY: Float,       // ±range
        val headTilt: Float,       // degrees, sine
    )

    /**
     * Advanced by every random draw; reset leaves it where it is, so the draws after a reset
     * continue the same stream.
     */
    private var rngState: Long = seed
    private var nowMs: Long = 0
    /**
     * Set by the first update so that the first waits are drawn with that call's clamped energy.
     */
    private var primed = false

    // Blink state machine
    private enum class BlinkPhase { WAIT, CLOSING, HOLD, OPENING }
    private var blinkPhase = BlinkPhase.WAIT
    /**
     * Phase timing is measured as nowMs minus this start, and each transition sets it to the
     * current nowMs.
     */
    private var blinkPhaseStart = 0L
    private var blinkWaitMs = 0L

    // Saccades
    private var saccadeStart = 0L
    private var saccadeWaitMs = 0L
    private var saccadeX = 0f
    private var saccadeY = 0f
    /**
     * Kept apart from primed so that the first non-speaking frame can restart the saccade timer
     * from that moment.
     */
    private var saccadePrimed = false

    // SplitMix64 step
    private fun nextULong(): Long {
        var x = rngState
        x += -7046029254386353131L
        rngState = x
        x = (x xor (x ushr 30)) * -4658895280553007687L
        x = (x xor (x ushr 27)) * -7723592293110705685L
        return x xor (x ushr 31)
    }

    /**
     * Keeps the top 53 bits and divides by 2^53, giving a value from 0 up to but not including 1.
     */
    private fun nextUnit(): Float = ((nextULong() ushr 11).toDouble() / 9007199254740992.0).toFloat()
    private fun nextSigned(): Float = nextUnit() * 2f - 1f

    fun update(dtMs: Long, energy: Float, speaking: Boolean): Sample {
        val e = energy.coerceIn(cfg.energyMin, cfg.energyMax)
        // Caps a long stall at 100 ms of clock advance; a negative delta becomes 0, so the clock
        // never runs backwards.
        val dt = dtMs.coerceIn(0L, MAX_DT_MS)
        // Priming runs before the clock advances, so the first waits are counted from time zero.
        if (!primed) {
            primed = true
            blinkPhase = BlinkPhase.WAIT
            blinkPhaseStart = 0L
            blinkWaitMs = scheduleBlinkWait(e)
            saccadeStart = 0L
            saccadeWaitMs = scheduleSaccadeWait(e)
        }
        nowMs += dt

        val breathe = breatheAt(nowMs)
        val blinkOpen = advanceBlink(e)
        advanceSaccade(e, speaking)
        val tilt = if (speaking) 0f else headTiltAt(nowMs) // settle to neutral while speaking

        return Sample(
            breathe = breathe,
            blinkOpen = blinkOpen,
            saccadeX = if (speaking) 0f else saccadeX,
            saccadeY = if (speaking) 0f else saccadeY,
            headTilt = tilt,
        )
    }

    private fun breatheAt(t: Long): Float {
        // Example: with the 5000 ms period, t=1250 gives phase π/2, which is the peak value of
        // 1.0.
        val phase = (t % cfg.breathePeriodMs).toFloat() / cfg.breathePeriodMs * TWO_PI
        return sin(phase) * cfg.breatheAmplitude
    }

    private fun headTiltAt(t: Long): Float {
        // The quarter-π offset means the tilt starts at sin(π/4)·2 ≈ 1.41 degrees at t=0, not at
        // zero.
        val phase = (t % cfg.headTiltPeriodMs).toFloat() / cfg.headTiltPeriodMs * TWO_PI + QUARTER_PI
        return sin(phase) * cfg.headTiltDegrees
    }

    private fun scheduleBlinkWait(energy: Float): Long {
        // Example: a draw of 0.5 gives a jitter of 1750 and a raw wait of 4250 ms. Energy 2.2
        // turns this into 1931 ms, and energy 0.4 into 10625 ms.
        val jitter = (nextUnit() * cfg.blinkIntervalJitterMs).toLong()
        val raw = (cfg.blinkBaseIntervalMs + jitter).toFloat()
        // energy modulates rate: high energy → faster blinks (shorter wait).
        return (raw / energy).toLong().coerceAtLeast(MIN_BLINK_WAIT_MS)
    }

    private fun scheduleSaccadeWait(energy: Float): Long {
        val jitter = (nextUnit() * cfg.saccadeIntervalJitterMs).toLong()
        val raw = (cfg.saccadeBaseIntervalMs + jitter).toFloat()
        return (raw / energy).toLong().coerceAtLeast(MIN_SACCADE_WAIT_MS)
    }

    private fun advanceBlink(energy: Float): Float {
        // A transition takes effect only on the next call, so any time past a phase's length is
        // dropped rather than carried into the next phase.
        val sincePhase = nowMs - blinkPhaseStart
        when (blinkPhase) {
            BlinkPhase.WAIT -> {
                if (sincePhase >= blinkWaitMs) {
                    blinkPhase = BlinkPhase.CLOSING
                    blinkPhaseStart = nowMs
                }
                return 1f
            }
            BlinkPhase.CLOSING -> {
                // Example: 30 ms into a 63 ms close gives a progress of about 0.48, so the
                // returned openness is about 0.52.
                val closeProgress = (sincePhase.toFloat() / cfg.blinkCloseMs).coerceIn(0f, 1f)
                if (sincePhase >= cfg.blinkCloseMs) {
                    blinkPhase = BlinkPhase.HOLD
                    blinkPhaseStart = nowMs
                }
                return (1f - closeProgress).coerceIn(0f, 1f)
            }
            BlinkPhase.HOLD -> {
                if (sincePhase >= cfg.blinkHoldMs) {
                    blinkPhase = BlinkPhase.OPENING
                    blinkPhaseStart = nowMs
                }
                return 0f
            }
            BlinkPhase.OPENING -> {
                val openProgress = (sincePhase.toFloat() / cfg.blinkOpenMs).coerceIn(0f, 1f)
                if (sincePhase >= cfg.blinkOpenMs) {
                    blinkPhase = BlinkPhase.WAIT
                    blinkPhaseStart = nowMs
                    // The next wait is drawn only after the eye has fully reopened, so a change in
                    // energy takes effect from the following blink.
                    blinkWaitMs = scheduleBlinkWait(energy)
                }
                return openProgress.coerceIn(0f, 1f)
            }
        }
    }

    private fun advanceSaccade(energy: Float, speaking: Boolean) {
        if (speaking) {
            // Moving the start forward on every speaking frame means that, once speaking stops, a
            // full wait must pass before a new gaze target is picked.
            saccadeStart = nowMs
            saccadeX = 0f
            saccadeY = 0f
            return
        }
        if (!saccadePrimed) {
            saccadePrimed = true
            saccadeStart = nowMs
            saccadeX = 0f
            saccadeY = 0f
            return
        }
        if (nowMs - saccadeStart >= saccadeWaitMs) {
            saccadeStart = nowMs
            saccadeWaitMs = scheduleSaccadeWait(energy)
            // nextSigned lies between -1 and 1, so each offset stays within ± its configured
            // range.
            saccadeX = nextSigned() * cfg.saccadeRangeX
            saccadeY = nextSigned() * cfg.saccadeRangeY
        }
    }

    /** Restarts the clock and the blink/saccade state. */
    fun reset() {
        // The waits are not cleared here; because primed is false, the next update draws new ones.
        primed = false
        saccadePrimed = false
        nowMs = 0
        blinkPhase = BlinkPhase.WAIT
        blinkPhaseStart = 0
        saccadeStart = 0
        saccadeX = 0f
        saccadeY = 0f
    }

    private companion object {
        const val TWO_PI = 2f * PI.toFloat()
        const val QUARTER_PI = (PI / 4.0).toFloat()
        const val MAX_DT_MS = 100L
        const val MIN_BLINK_WAIT_MS = 700L
        const val MIN_SACCADE_WAIT_MS = 500L
    }
}
