/*
 * Decides when listening may start and when it should end because the user looked away. begin
 * gates restarts by trigger and arms state, prepareMic and micReady bracket mic setup, and
 * attention is polled with gaze and mic status. attention returns true once to signal an
 * away-stop, while speech marks hold it off.
 */
package online.telderia.floravivo

internal class ListenControl {
    @Volatile
    var explicitStopped = false
        private set

    @Volatile
    private var speechStarted = false
    private var watched = false
    private var awayAt: Long? = null
    private var possibleSpeechAt: Long? = null
    @Volatile
    private var awayStopped = false
    private var preparing = false

    val wakeAllowed get() = !explicitStopped && !awayStopped

    fun begin(trigger: String): Boolean {
        // After an explicit stop only tap or owner_wake may restart; after an away-stop, look is
        // also accepted.
        if (explicitStopped && trigger != "tap" && trigger != "owner_wake") return false
        if (awayStopped && trigger != "tap" && trigger != "look" && trigger != "owner_wake") return false
        explicitStopped = false
        awayStopped = false
        speechStarted = false
        possibleSpeechAt = null
        resetAttention()
        // Only look and owner_wake start already watched, so attention can away-stop without first
        // seeing a look.
        watched = trigger == "look" || trigger == "owner_wake"
        preparing = true
        return true
    }

    fun stopExplicit() {
        explicitStopped = true
        awayStopped = false
        preparing = false
        resetAttention()
    }

    fun prepareMic() { preparing = true; awayAt = null }
    fun micReady() { preparing = false }
    fun markPossibleSpeech(nowMs: Long) { possibleSpeechAt = nowMs }

    fun markSpeechStarted(): Boolean {
        val first = !speechStarted
        speechStarted = true
        awayAt = null
        return first
    }

    fun attention(looking: Boolean, micOpen: Boolean, nowMs: Long): Boolean {
        if (!micOpen) {
            // While the mic is still being prepared, watch state is kept, so a closed mic during
            // setup does not discard it.
            if (!preparing) resetAttention()
            return false
        }
        preparing = false
        if (speechStarted) { awayAt = null; return false }
        if (looking) { watched = true; awayAt = null; return false }
        if (!watched) return false
        val since = awayAt ?: nowMs.also { awayAt = it }
        if (nowMs - since < 1_200L) return false
        // Example: away since 0 and possible speech at 1500; at 2000 the stop is held, and at 2200
        // the away span reaches 2,200 ms and the stop fires.
        val speech = possibleSpeechAt
        // Recent possible speech extends the grace period before stopping.
        if (speech != null && nowMs - speech in 0..2_200L && nowMs - since < 2_200L) return false
        awayStopped = true
        resetAttention()
        return true
    }

    private fun resetAttention() { watched = false; awayAt = null }

}
