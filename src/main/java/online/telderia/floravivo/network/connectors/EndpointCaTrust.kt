/*
 * Builds TLS material that trusts only an endpoint's enrolled CA, after checking that the
 * enrollment belongs to that endpoint, still parses as valid and matches its fingerprint. The
 * certificate is placed in an empty in-memory KeyStore, which backs a default-algorithm trust
 * manager and a TLS SSLContext. Any failed check or exception yields null.
 */
package online.telderia.floravivo.network.connectors

import online.telderia.floravivo.network.NetworkEndpoint
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object EndpointCaTrust {
    /**
     * nowMillis defaults to the system clock and decides whether the CA is still within its
     * validity window.
     */
    fun material(endpoint: NetworkEndpoint, enrollment: EndpointCaEnrollment, nowMillis: Long = System.currentTimeMillis()): EndpointScopedTls? {
        if (!ConnectorEndpointPolicy.isPrivateLiteral(endpoint) || enrollment.endpointBinding != EndpointCaCertificates.binding(endpoint)) return null
        val (state, certificate) = EndpointCaCertificates.parse(enrollment.certificate.encoded, nowMillis)
        // Re-parsing the certificate's own encoding repeats the store's checks, so an enrollment
        // that has since expired or whose fingerprint differs yields null.
        if (state != EndpointCaState.AVAILABLE || certificate == null || EndpointCaCertificates.sha(certificate.encoded) != enrollment.sha256) return null
        return runCatching {
            // load(null) creates an empty keystore, so the enrolled CA is its only trusted entry.
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("selected-endpoint-ca", certificate) }
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
            // single() throws unless exactly one X509TrustManager exists; runCatching turns that
            // into null.
            val manager = factory.trustManagers.filterIsInstance<X509TrustManager>().single()
            val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(manager), null) }
            EndpointScopedTls(context.socketFactory, manager)
        }.getOrNull()
    }
}
