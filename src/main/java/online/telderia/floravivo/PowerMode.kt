package online.telderia.floravivo

/**
 * Flora's power modes, from [FULL] (adaptive vision, body senses and enabled listening
 * features) down to [OFF] (camera, body sensors and all conversation microphones paused).
 */
enum class PowerMode(val label: String, val description: String) {
    FULL(
        "Full",
        "Normal adaptive vision, body senses and your enabled listening features.",
    ),
    MEDIUM(
        "Medium",
        "Slower passive vision, no scene labels. Deliberate look and wave retain fast sampling.",
    ),
    LOW(
        "Low",
        "Camera, body sensors and name listening paused. Open Flora and tap Talk, or type; " +
            "choose Medium or Full for pictures and looks.",
    ),
    OFF(
        "Off",
        "Camera, body sensors and all conversation microphones paused. " +
            "Type or use Setup to resume.",
    );

    val passiveSenses: Boolean get() = this == FULL || this == MEDIUM
    val backgroundListening: Boolean get() = passiveSenses

    /** Whether a conversation microphone may start for [trigger]. */
    fun allowsMic(trigger: String): Boolean = when (this) {
        OFF -> false
        LOW -> trigger == ""
        else -> true
    }

    /** Scene labels are only allowed in FULL while charging. */
    fun sceneAllowed(charging: Boolean): Boolean = this == FULL && charging

    /** Vision sampling interval; the charging cadence applies only in FULL. */
    fun visionInterval(
        charging: Boolean,
        absent: Boolean,
        lookFast: Boolean,
        gestureFast: Boolean,
    ): Long = PerceptionCadence.interval(charging && this == FULL, absent, lookFast, gestureFast)

    companion object {
        fun fromStored(value: String?): PowerMode =
            entries.firstOrNull { it.name == value } ?: FULL

        /** Note on features that keep running independently of the power mode. */
        const val RETAINED = "Existing Guard protection and opted-in location reminders stay enabled separately; they can still use power."
    }
}
