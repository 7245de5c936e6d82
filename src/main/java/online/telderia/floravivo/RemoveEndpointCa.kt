/*
 * Removes an endpoint's stored CA on the IO dispatcher and reports the resulting state's
 * explanation, prefixed by host:port.
 */
package online.telderia.floravivo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import online.telderia.floravivo.network.NetworkEndpoint
import online.telderia.floravivo.network.connectors.EndpointCaStore

suspend fun removeCa(
    selected: NetworkEndpoint,
    caStore: EndpointCaStore,
    result: (String) -> Unit,
    busy: (Boolean) -> Unit,
) = try {
    result("${selected.host}:${selected.port} — ${caExplanation(
        withContext(Dispatchers.IO) { caStore.remove(selected) },
    )}")
} finally {
    // Resets busy whether or not removal throws.
    busy(false)
}
