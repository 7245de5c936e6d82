package online.telderia.floravivo.phonedata

/** Guards a calendar write from the caller's side. */
interface CommitFence {
    /** Whether the write may start. */
    fun beginCommit(): Boolean

    /** Whether the write is still authorized. */
    fun stillAuthorized(): Boolean
}
