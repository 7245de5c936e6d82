package online.telderia.floravivo

/**
 * Pure gate logic for proactive greetings. No Android dependencies —
 * all state is injected so this is fully unit-testable off-device.
 *
 * Once it returns true, the caller can persist the date via
 * [ProactiveStore.markOpened] to enforce max-once-per-day.
 *
 * Default window: idle >= 10 min, 06:00–10:00 SAST.
 * Requires owner-face recognition with a face present, the idle threshold,
 * the morning window, not busy/speaking/resting, and not yet opened today.
 */
object ProactiveGate {
    /**
     * 10 × 60 × 1000 = 600,000 ms. The L on the first factor makes the whole product Long.
     */
    const val DEFAULT_IDLE_THRESHOLD_MS: Long = 10L * 60 * 1000
    const val DEFAULT_WINDOW_START_HOUR: Int = 6
    const val DEFAULT_WINDOW_END_HOUR: Int = 10

    fun shouldOpen(
        nowMs: Long,
        ownerRecognised: Boolean,
        facePresent: Boolean,
        busy: Boolean,
        speaking: Boolean,
        resting: Boolean,
        idleMs: Long,
        sastHour: Int,
        openedToday: Boolean,
        enabled: Boolean,
        idleThresholdMs: Long = DEFAULT_IDLE_THRESHOLD_MS,
        windowStartHour: Int = DEFAULT_WINDOW_START_HOUR,
        windowEndHour: Int = DEFAULT_WINDOW_END_HOUR,
    ): Boolean {
        if (!enabled) return false
        if (openedToday) return false
        // Both must hold. An owner who has left the view, or a present face that is not the owner,
        // keeps the gate shut.
        val faceOk = ownerRecognised && facePresent // presence must be known; an unknown face fails closed
        if (!faceOk) return false
        if (busy || speaking || resting) return false
        if (idleMs < idleThresholdMs) return false
        // The range is half-open, so with the defaults 6 and 10, hours 6–9 pass and 10 fails. If
        // start is not below end, the range is empty and the gate never opens.
        if (sastHour !in windowStartHour until windowEndHour) return false
        return true
    }
}
