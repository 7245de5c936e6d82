/*
 * Holds tuning values for wave and thumbs-up gesture detection: swing, reversal, score and streak
 * thresholds, cooldowns, and hand-loss reset.
 */
package online.telderia.floravivo

data class GestureConfig(
    val enabled: Boolean = true,
    val waveWindowMs: Long = 1200L,
    val waveMinSwing: Float = 0.08f,
    val waveReversalsMin: Int = 3,
    val waveCooldownMs: Long = 4000L,
    val thumbsMinScore: Float = 0.60f,
    val thumbsStreakMin: Int = 3,
    val thumbsCooldownMs: Long = 5000L,
    val handGoneResetMs: Long = 1000L,
)
