/*
 * Holds a read's state, its optional HTTP status and its body bytes. toString leaves the body out.
 */
package online.telderia.floravivo.network.connectors

class ConnectorHttpResponse internal constructor(
    val state: ConnectorState,
    val status: Int? = null,
    internal val bytes: ByteArray = ByteArray(0),
) {
    override fun toString(): String = "ConnectorHttpResponse($state, status=$status)"
}
