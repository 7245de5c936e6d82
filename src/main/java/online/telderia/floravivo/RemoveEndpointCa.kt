package online.telderia.floravivo

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import online.telderia.floravivo.network.NetworkEndpoint
import online.telderia.floravivo.network.connectors.EndpointCaStore

suspend fun removeEndpointCa(
    selected: NetworkEndpoint,
    caStore: EndpointCaStore,
    result: MutableState<String>,
    busy: MutableState<Boolean>,
) = try {
    // Remove returns a state, reported with the same explanation text as reads.
    result.value = "${selected.host}:${selected.port} — ${caExplanation(
        withContext(Dispatchers.IO) { caStore.remove(selected) },
    )}"
} finally {
    // Cleared even if remove throws.
    busy.value = false
}
