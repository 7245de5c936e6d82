/*
 * Runs blocks one at a time per key, and each key keeps one shared monitor object in the map.
 */
package online.telderia.floravivo.network.connectors

import java.util.concurrent.ConcurrentHashMap

object EndpointCaLocks {
    private val locks = ConcurrentHashMap<String, Any>()
    fun <T> withKey(key: String, block: () -> T): T =
        synchronized(locks.getOrPut(key) { Any() }) { block() }
}
