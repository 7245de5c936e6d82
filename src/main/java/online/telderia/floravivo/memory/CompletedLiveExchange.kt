package online.telderia.floravivo.memory

/** Pairs a spoken user turn with the reply that completes it; an interruption
 *  drops the pending turn, and a blank reply yields no exchange. */
class CompletedLiveExchange {
    data class Exchange(val user: String, val reply: String, val speaker: String?)

    private var pending: Pair<String, String?>? = null

    fun begin(user: String, speaker: String?) {
        pending = user to speaker
    }

    fun interrupt() {
        pending = null
    }

    /**
     * Clears the pending turn before the blank check, so a blank reply still consumes it and a
     * later call returns null.
     */
    fun completed(reply: String): Exchange? {
        val current = pending ?: return null
        pending = null
        if (reply.isBlank()) return null
        return Exchange(current.first, reply, current.second)
    }
}
