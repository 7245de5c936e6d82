/*
 * Single-holder lease that stays armed for ten minutes after activate, while admit issues one
 * epoch-numbered ticket at a time.
 */
package online.telderia.floravivo.guard

internal class GuardMediaLease(private val clock: () -> Long) {
    private var until = 0L
    private var epoch = 0L
    private var active: Long? = null

    @Synchronized fun activate() {
        until = clock() + 10 * 60_000L
    }

    @Synchronized fun armed() = until > clock()

    @Synchronized fun admit(): Long? =
        if (!armed() || active != null) null else (++epoch).also { active = it }

    @Synchronized fun current(ticket: Long) = armed() && active == ticket && epoch == ticket

    @Synchronized fun finish(ticket: Long) {
        if (active == ticket) active = null
    }

    /**
     * Bumping epoch voids the live ticket, but admit still refuses until finish clears it.
     */
    @Synchronized fun stop() {
        until = 0L
        ++epoch
    }
}
