/*
 * Sends one API-info read through the transport and turns the JSON reply into an observation.
 * Protocol failures pass straight through. A reply without success set to true is mapped from its
 * error code to a state. Otherwise each of the three listed APIs found under data must carry
 * integer min and max versions, or the whole result becomes INVALID_RESPONSE.
 */
package online.telderia.floravivo.network.connectors

class SynologyReadOnly internal constructor(private val transport: ConnectorReadTransport) {
    suspend fun discover(): SynologyObservation {
        val response = transport.execute(ConnectorReadRequest(ConnectorReadOperation.SYNOLOGY_API_INFO))
        response.protocolFailure()?.let { return SynologyObservation(it) }
        val root = connectorJson(response.bytes) ?: return SynologyObservation(ConnectorState.INVALID_RESPONSE)
        // Comparing with true means a missing or non-boolean success field also counts as failure.
        if (root.opt("success") != true) {
            val code = strictConnectorInt(root.optJSONObject("error")?.opt("code"))
            val state = when (code) {
                105 -> ConnectorState.ACCESS_DENIED
                106, 107, 119 -> ConnectorState.AUTHENTICATION_REQUIRED
                102, 103, 104 -> ConnectorState.UNSUPPORTED
                else -> ConnectorState.INVALID_RESPONSE
            }
            return SynologyObservation(state)
        }
        val data = root.optJSONObject("data") ?: return SynologyObservation(ConnectorState.INVALID_RESPONSE)
        val capabilities = mutableListOf<SynologyApiCapability>()
        listOf("SYNO.API.Auth", "SYNO.FileStation.Info", "SYNO.FileStation.List").forEach { name ->
            if (!data.has(name)) return@forEach
            val capability = data.optJSONObject(name) ?: return SynologyObservation(ConnectorState.INVALID_RESPONSE)
            val min = strictConnectorInt(capability.opt("minVersion"))
            val max = strictConnectorInt(capability.opt("maxVersion"))
            // Versions must satisfy 1 <= min <= max <= 1000
            if (min == null || max == null || min !in 1..1000 || max !in min..1000) {
                return SynologyObservation(ConnectorState.INVALID_RESPONSE)
            }
            capabilities.add(SynologyApiCapability(name, min, max))
        }
        return SynologyObservation(ConnectorState.AVAILABLE, capabilities)
    }
}
