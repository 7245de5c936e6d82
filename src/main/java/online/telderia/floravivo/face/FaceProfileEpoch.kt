package online.telderia.floravivo.face

/**
 * Generation guard for face-profile state that may be cleared from another
 * thread. A worker may begin reading or accumulating old state, but every
 * publication performs its epoch validation in the same
 * `synchronized(this)` section as the reset. Therefore a reset cannot slip
 * between a matching check and commit, and no later publication can use
 * work that started before the reset.
 */
class FaceProfileEpoch {
    /**
     * Volatile so reads of version outside the lock still see the latest reset.
     */
    @Volatile
    var version: Long = 0L
        private set

    fun reset(action: () -> Unit) = synchronized(this) {
        // The increment comes before action, so any ifCurrent holding an older value fails from
        // here on.
        version += 1L
        action()
    }

    fun ifCurrent(expected: Long, action: () -> Unit): Boolean = synchronized(this) {
        if (version != expected) return@synchronized false
        action()
        true
    }

    /**
     * Version and state are read under one lock, so the pair belongs to a single generation.
     */
    fun <T> snapshot(state: () -> T): Pair<Long, T> = synchronized(this) {
        version to state()
    }
}
