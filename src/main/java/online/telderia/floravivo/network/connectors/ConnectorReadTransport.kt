/*
 * Performs a single connector read request and returns its response.
 */
package online.telderia.floravivo.network.connectors

internal fun interface ConnectorReadTransport {
    suspend fun execute(request: ConnectorReadRequest): ConnectorHttpResponse
}
