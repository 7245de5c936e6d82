/*
 * A single monitor guards all state, so each method reads and changes epoch, input and response as
 * one step. Both speechStarted and cancel advance epoch, so an input committed earlier stops being
 * accepted. Callers capture the turn from speechStarted or epoch() and pass it back to forEpoch or
 * responseStarted, which refuse it once the turn has moved on.
 */
package online.telderia.floravivo.byok

/**
 * Owns live-conversation correlation: one epoch changes at SpeechStarted and
 * cancellation, one committed input may own one transcript, and one response may
 * own assistant speech and completion.
 */
class RealtimeTurnGate {
    private var epoch = 0L
    private var input: String? = null
    private var response: String? = null
    private var inputEpoch = -1L
    @Synchronized fun speechStarted(): Long { epoch += 1; response = null; return epoch }
    @Synchronized fun committed(id: String) { input = id; inputEpoch = epoch }
    @Synchronized fun acceptTranscript(id: String): Boolean = id == input && inputEpoch == epoch
    /**
     * Unlike acceptTranscript, this clears input on success, so a second transcript for the same
     * id is refused.
     */
    @Synchronized fun consumeTranscript(id: String): Boolean {
        if (id != input || inputEpoch != epoch) return false
        input = null
        return true
    }
    @Synchronized fun epoch(): Long = epoch
    @Synchronized fun forEpoch(expected: Long, block: () -> Unit): Boolean {
        if (expected != epoch) return false
        block()
        return true
    }
    @Synchronized fun responseStarted(id: String, turn: Long): Boolean {
        if (turn != epoch) return false
        response = id
        return true
    }
    @Synchronized fun acceptsResponse(id: String): Boolean = response?.let { it == id } == true
    @Synchronized fun responseDone() { response = null }
    @Synchronized fun cancel() { epoch += 1; input = null; inputEpoch = -1L; response = null }
}
