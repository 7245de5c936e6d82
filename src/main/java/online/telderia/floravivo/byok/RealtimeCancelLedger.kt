package online.telderia.floravivo.byok

/**
 * Bounds local cancellation approval to the most recent cancel ids this
 * ledger has issued; each id can be consumed once.
 */
internal class RealtimeCancelLedger {
    private var serial = 0L
    private val events = LinkedHashSet<String>()

    @Synchronized
    fun issue(): String =
        "cancel_${++serial}".also {
            events += it
            // Oldest ids are evicted once more than 16 are held, so a stale cancel id can no
            // longer be consumed.
            while (events.size > 16) events.remove(events.first())
        }

    @Synchronized
    fun consume(id: String): Boolean = events.remove(id)
}
