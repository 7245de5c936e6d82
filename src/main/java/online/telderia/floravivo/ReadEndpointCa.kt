package online.telderia.floravivo

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import online.telderia.floravivo.network.NetworkEndpoint
import online.telderia.floravivo.network.connectors.EndpointCaState
import online.telderia.floravivo.network.connectors.EndpointCaStore

suspend fun readEndpointCa(
    caStore: EndpointCaStore,
    selected: NetworkEndpoint,
    result: MutableState<String>,
    busy: MutableState<Boolean>,
) = try {
    // The store read runs on the IO dispatcher, off the caller's thread.
    val record = withContext(Dispatchers.IO) { caStore.read(selected) }
    result.value =
        "${selected.host}:${selected.port} — " +
            if (record.state == EndpointCaState.AVAILABLE) {
                "An endpoint-only CA is enrolled. SHA-256: ${record.enrollment?.sha256}."
            } else {
                caExplanation(record.state)
            }
} finally {
    // No catch here: a failing read propagates to the caller, but busy is still cleared.
    busy.value = false
}
