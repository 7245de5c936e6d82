/*
 * Turns a detected gesture into a reaction plan, and ignores it when gestures are disabled, the
 * owner is absent, or the app is busy or speaking.
 */
package online.telderia.floravivo

object GestureReaction {

    data class Plan(val perkUp: Boolean) {
        val any get() = perkUp

        companion object {
            val IGNORE = Plan(false)
        }
    }

    fun decide(
        gesture: Gesture,
        enabled: Boolean,
        ownerPresent: Boolean,
        busy: Boolean,
        speaking: Boolean,
    ): Plan {
        if (!enabled) return Plan.IGNORE
        if (!ownerPresent) return Plan.IGNORE
        if (busy || speaking) return Plan.IGNORE
        // Both gestures map to the same perk-up reaction.
        return when (gesture) {
            Gesture.WAVE -> Plan(perkUp = true)
            Gesture.THUMBS_UP -> Plan(perkUp = true)
        }
    }
}
