/*
 * Lets fast hand processing run for at most maxFastMs of continuous hand presence, then parks it
 * until the hand has been away longer than handGoneMs.
 */
package online.telderia.floravivo

class HandCadenceGate(
    private val maxFastMs: Long = 12_000L,
    private val handGoneMs: Long = 2_000L,
    private val clock: () -> Long = Clocks::elapsed,
) {
    private var fastSince = -1L
    private var lastHandAt = -1L
    private var parked = false

    fun onSignal(handPresent: Boolean): Boolean {
        val now = clock()
        if (handPresent) {
            lastHandAt = now
            if (parked) return false
            if (fastSince < 0L) fastSince = now
            // With the defaults, a hand present from 0 ms is parked at 12001 ms and stays parked
            // while it remains in view.
            if (now - fastSince > maxFastMs) {
                parked = true
                fastSince = -1L
                return false
            }
            return true
        }
        if (lastHandAt >= 0L && now - lastHandAt > handGoneMs) {
            fastSince = -1L
            parked = false
            return false
        }
        // A brief absence keeps an open fast window running unless the gate is parked.
        return !parked && fastSince >= 0L
    }

    /**
     * A fired gesture restarts the fast window and so extends it.
     */
    fun onGestureFired() {
        if (!parked) fastSince = clock()
    }

    fun reset() {
        fastSince = -1L
        lastHandAt = -1L
        parked = false
    }
}
