package online.telderia.floravivo

import android.content.Context

/** Global owner stop switch, persisted in shared preferences. */
object OwnerStopState {
    private const val PREFS = "flora_owner_stop"
    private const val KEY = "stopped_by_owner"

    private val ownerPolicy = OwnerStopPolicy(true)
    private val plainPolicy = OwnerStopPolicy(false)

    /** Owner stop is only armed while the hub gate is open. */
    fun enabled(c: Context): Boolean = HubGate.open(c)

    private fun storage(c: Context, ownerStop: Boolean): OwnerStopPolicy.Storage {
        return object : OwnerStopPolicy.Storage {
            private fun prefs() =
                c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

            override fun readStopped(): Boolean? {
                val p = prefs()
                // With no stored value, the owner-stop storage reports null (unknown) for its
                // policy to resolve, while the plain storage reports not stopped.
                if (!p.contains(KEY)) return if (ownerStop) null else false
                return p.getBoolean(KEY, true)
            }

            override fun writeStopped(stopped: Boolean): Boolean {
                // commit() writes synchronously and returns whether the write succeeded, so a
                // failed write reaches the caller of set() or clear().
                return prefs().edit().putBoolean(KEY, stopped).commit()
            }
        }
    }

    /** Both calls run even if the first returns false. */
    fun set(c: Context): Boolean {
        // Both storages use the same file and key and differ only in how a missing key is read.
        val levelStored = plainPolicy.stop(storage(c, ownerStop = false))
        val latchStored = ownerPolicy.stop(storage(c, ownerStop = true))
        return levelStored && latchStored
    }

    /** Both calls run even if the first returns false. */
    fun clear(c: Context): Boolean {
        val levelCleared = plainPolicy.authorizeForeground(storage(c, ownerStop = false))
        val latchCleared = ownerPolicy.authorizeForeground(storage(c, ownerStop = true))
        return levelCleared && latchCleared
    }

    fun isStopped(c: Context): Boolean {
        // With the hub gate closed, the plain reading applies, so a never-written key means not
        // stopped.
        return if (enabled(c)) {
            ownerPolicy.isStopped(storage(c, ownerStop = true))
        } else {
            plainPolicy.isStopped(storage(c, ownerStop = false))
        }
    }
}
