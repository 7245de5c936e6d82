/*
 * Builds a shake-reaction plan where vibration and flash always happen, but speech only when idle.
 */
package online.telderia.floravivo

object ShakeReaction {
    data class Plan(
        val vibrate: Boolean,
        val flashVisual: Boolean,
        val speakLine: Boolean,
    )

    fun decide(busy: Boolean, speaking: Boolean, resting: Boolean): Plan =
        Plan(
            vibrate = true,
            flashVisual = true,
            speakLine = !(busy || speaking || resting),
        )
}
