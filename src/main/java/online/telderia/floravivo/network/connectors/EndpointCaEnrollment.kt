/*
 * Ties a parsed CA certificate and its SHA-256 to one endpoint binding; toString hides them.
 */
package online.telderia.floravivo.network.connectors

import java.security.cert.X509Certificate

class EndpointCaEnrollment internal constructor(
    internal val endpointBinding: String,
    internal val certificate: X509Certificate,
    val sha256: String,
) {
    override fun toString(): String = "[endpoint-scoped CA enrollment]"
}
