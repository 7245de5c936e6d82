package online.telderia.floravivo

import kotlin.math.PI
import kotlin.math.sin

/**
 * Shared motion for the electronic faces (Orbit, Spectrum), so the in-app face and the floating
 * companion move alike. Lengths are fractions of the face size; time is in milliseconds.
 */
object ElectronicFaceMotion {
    /** How lively the face is, 0..1: talking drives it most, attention adds, sleepiness damps. */
    fun activity(talk: Float, attentive: Float, sleepy: Float = 0f): Float =
        ((0.12f + talk * 0.7f + attentive * 0.25f) * (1f - sleepy.coerceIn(0f, 1f) * 0.7f)).coerceIn(0f, 1f)

    /** Angle in radians (0 until 2π) of a cycle lasting [periodMs]. */
    fun phase(nowMs: Long, periodMs: Long): Float =
        (Math.floorMod(nowMs, periodMs).toFloat() / periodMs) * 2f * PI.toFloat()

    /** Radial wobble of orbit [ring] at [angle]; each ring weaves with its own lobes and speed. */
    fun radialOffset(angle: Float, nowMs: Long, activity: Float, ring: Int): Float =
        sin(angle * (3 + ring) + phase(nowMs, 4_000L + ring * 1_700L) * (if (ring % 2 == 0) 1f else -1f)) *
            (0.004f + activity * 0.02f)

    /** Length of spectrum spoke [index]: a short idle ripple that grows with activity. */
    fun spokeLength(index: Int, nowMs: Long, activity: Float): Float {
        val wave = 0.5f + 0.5f * sin(index * 0.9f + phase(nowMs, 900L))
        val slow = 0.5f + 0.5f * sin(index * 0.23f - phase(nowMs, 3_100L))
        return 0.015f + slow * 0.015f + activity * wave * 0.09f
    }
}
