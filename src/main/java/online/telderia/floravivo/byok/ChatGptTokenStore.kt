package online.telderia.floravivo.byok

/** Atomically persists the complete ChatGPT credential envelope. A failed write
 *  must never leave replacement-token ciphertext behind; [clear] is the
 *  compensation path when a replacement write fails.
 *  [replaceIfCurrent] performs the exact-expected-value test under the same lock
 *  that writes the replacement ciphertext.
 */
interface ChatGptTokenStore {
    fun sessionRevision(): Long
    fun save(encoded: String): Boolean
    fun load(): String?
    fun clear()
    /**
     * The expected-value test only holds if every other writer also takes STORAGE_LOCK.
     */
    fun replaceIfCurrent(expected: String, replacement: String): Boolean =
        synchronized(STORAGE_LOCK) {
            if (load() != expected) return@synchronized false
            if (save(replacement)) true else {
                // After a failed save the store ends up empty, with the old value gone too, and
                // false is returned.
                clear()
                false
            }
        }

    companion object {
        /**
         * There is one lock per process, shared by every store implementation.
         */
        val STORAGE_LOCK = Any()
    }
}
