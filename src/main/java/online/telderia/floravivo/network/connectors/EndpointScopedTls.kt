/*
 * Carries an SSL socket factory together with the trust manager it was built from.
 */
package online.telderia.floravivo.network.connectors

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

class EndpointScopedTls(val socketFactory: SSLSocketFactory, val trustManager: X509TrustManager)
