/*
 * Imports a previewed CA for its captured endpoint on the IO dispatcher, passing the expected
 * fingerprint. It reports host:port with the explained state and clears busy even when the import
 * throws.
 */
package online.telderia.floravivo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import online.telderia.floravivo.network.connectors.EndpointCaStore

internal suspend fun confirmCa(captured: PendingApplianceCa, caStore: EndpointCaStore, result: (String) -> Unit, busy: (Boolean) -> Unit) {
    try {
        val preview = withContext(Dispatchers.IO) { caStore.importCa(captured.endpoint, captured.bytes(), captured.fingerprint) }
        result("${captured.endpoint.host}:${captured.endpoint.port} — ${caExplanation(preview.state)}")
    } finally {
        busy(false)
    }
}
