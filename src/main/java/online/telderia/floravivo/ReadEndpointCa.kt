/*
 * Reads an endpoint's stored CA record on the IO dispatcher and reports it as one "host:port —
 * text" line through result, with the SHA-256 fingerprint only when the state is AVAILABLE.
 */
package online.telderia.floravivo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import online.telderia.floravivo.network.NetworkEndpoint
import online.telderia.floravivo.network.connectors.EndpointCaState
import online.telderia.floravivo.network.connectors.EndpointCaStore

suspend fun inspectCa(
    selected: NetworkEndpoint,
    caStore: EndpointCaStore,
    result: (String) -> Unit,
    busy: (Boolean) -> Unit,
) = try {
    val record = withContext(Dispatchers.IO) { caStore.read(selected) }
    result(
        "${selected.host}:${selected.port} — " +
            if (record.state == EndpointCaState.AVAILABLE) {
                "An endpoint-only CA is enrolled. SHA-256: ${record.enrollment?.sha256}."
            } else {
                caExplanation(record.state)
            }
    )
} finally {
    // Clears busy even if the read throws; the exception still propagates.
    busy(false)
}
