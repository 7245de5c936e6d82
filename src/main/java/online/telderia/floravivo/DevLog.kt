package online.telderia.floravivo

/**
 * A debug-only log switch. In this build the log is disabled.
 */
object DevLog {
    // Always off.
    val on: Boolean get() = false

    /** Whether the on-screen log window is enabled. */
    @Volatile var enabled: Boolean = false
}
