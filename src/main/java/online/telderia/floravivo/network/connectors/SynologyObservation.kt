/*
 * Holds a Synology read state with any API version ranges found.
 */
package online.telderia.floravivo.network.connectors

data class SynologyObservation(
    val state: ConnectorState,
    val capabilities: List<SynologyApiCapability> = emptyList(),
)
