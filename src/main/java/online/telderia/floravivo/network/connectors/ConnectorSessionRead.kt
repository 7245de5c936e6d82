/*
 * Pairs a secret state with the OpenWrt session that was read, if any.
 */
package online.telderia.floravivo.network.connectors

data class ConnectorSessionRead(
    val state: ConnectorSecretState,
    val session: OpenWrtSession? = null,
)
