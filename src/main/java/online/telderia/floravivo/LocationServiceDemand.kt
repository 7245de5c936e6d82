package online.telderia.floravivo

/**
 * Decides whether Flora's location service is needed. Pending state that cannot
 * be read is reported and then counts as not pending.
 */
object LocationServiceDemand {
    inline fun pending(
        read: () -> Boolean,
        unreadable: () -> Unit,
    ): Boolean = try {
        // A read that throws is reported through unreadable and treated as not pending.
        read()
    } catch (_: Exception) {
        unreadable(); false
    }

    /**
     * Any one reason keeps the service needed.
     */
    fun required(
        guard: Boolean,
        requested: Boolean,
        pending: Boolean,
    ): Boolean = guard || requested || pending
}
