/*
 * The transport takes a fresh snapshot of the selected network and refuses the request unless
 * permission is granted, the network is available and the endpoint policy still holds. It then
 * chooses TLS material from the endpoint's CA enrollment and passes everything to
 * connectorExchange. connectorExchange builds a one-off OkHttp client and enqueues the call. It
 * resumes the coroutine with a ConnectorHttpResponse mapped from either the failure exception or
 * the bounded response body. Refusals and transport failures come back as ConnectorState values,
 * not as thrown exceptions.
 */
package online.telderia.floravivo.network.connectors

import android.content.Context
import android.net.Network
import java.io.IOException
import java.io.InterruptedIOException
import java.net.Proxy
import java.security.cert.CertificateException
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import online.telderia.floravivo.network.AndroidNetworkSnapshot
import online.telderia.floravivo.network.NetworkEndpoint
import online.telderia.floravivo.network.NetworkReadState

/**
 * Reads one selected appliance over HTTPS on the selected network. The endpoint policy is checked
 * again before every request; a CA enrolled for this endpoint replaces system trust for it alone.
 */
internal class LocalConnectorTransport(
    private val context: Context,
    private val endpoint: NetworkEndpoint,
    private val network: Network,
    private val caStore: EndpointCaStore,
) : ConnectorReadTransport {
    override suspend fun execute(request: ConnectorReadRequest): ConnectorHttpResponse {
        // The snapshot is read on every call, so a network change since the endpoint was chosen is
        // seen before anything is sent.
        val snapshot = AndroidNetworkSnapshot.read(context, network)
        // Denied permission is tested first, so it is reported as itself rather than as an
        // unavailable network.
        if (snapshot.state == NetworkReadState.PERMISSION_DENIED) return ConnectorHttpResponse(ConnectorState.PERMISSION_DENIED)
        if (snapshot.state != NetworkReadState.AVAILABLE) return ConnectorHttpResponse(ConnectorState.NETWORK_UNAVAILABLE)
        if (!ConnectorEndpointPolicy.permitted(endpoint, snapshot)) return ConnectorHttpResponse(ConnectorState.OUTSIDE_SELECTED_LAN)
        // No enrollment means ordinary system trust; an unusable one is never bypassed.
        val ca = caStore.read(endpoint)
        // tls stays null only for NONE; any other state without usable material ends the request
        // with CERTIFICATE_PROBLEM instead of falling back to system trust.
        val tls = when (ca.state) {
            EndpointCaState.NONE -> null
            else -> ca.enrollment?.let { EndpointCaTrust.material(endpoint, it) }
                ?: return ConnectorHttpResponse(ConnectorState.CERTIFICATE_PROBLEM)
        }
        // Sockets come from the selected Network, so the connection goes out on that link rather
        // than on the default network.
        return connectorExchange(request, request.toHttpUrl(endpoint.host, endpoint.port), network.socketFactory, tls)
    }
}

/**
 * One HTTPS exchange with no proxy, redirect or retry, bounded in time and size. The caller has
 * already applied the endpoint policy. Cancelling the coroutine cancels the call.
 */
internal suspend fun connectorExchange(
    request: ConnectorReadRequest,
    url: HttpUrl,
    sockets: SocketFactory,
    tls: EndpointScopedTls?,
): ConnectorHttpResponse {
    // A client is built per exchange, so the endpoint-scoped trust manager applies to this call
    // alone; the call timeout bounds the whole call, body reading included.
    val client = OkHttpClient.Builder()
        .socketFactory(sockets)
        .proxy(Proxy.NO_PROXY)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(10, TimeUnit.SECONDS)
        .apply { if (tls != null) sslSocketFactory(tls.socketFactory, tls.trustManager) }
        .build()
    // A null body gives a request without one, as GET needs.
    val body = request.body()?.toRequestBody("application/json".toMediaType())
    val call = client.newCall(Request.Builder().url(url).method(request.httpMethod, body).build())
    return suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { call.cancel() }
        // The callbacks run on OkHttp's threads and hand their single result back through the
        // continuation.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Order matters: both SSL subclasses are tested before SSLException, and
                // SocketTimeoutException falls under InterruptedIOException.
                continuation.resume(ConnectorHttpResponse(when (e) {
                    is SSLPeerUnverifiedException -> ConnectorState.CERTIFICATE_PROBLEM
                    is SSLHandshakeException ->
                        if (generateSequence<Throwable>(e) { it.cause }.any { it is CertificateException }) {
                            // The cause chain is walked from e through each cause until null; a
                            // CertificateException anywhere in it marks a rejected certificate.
                            ConnectorState.CERTIFICATE_PROBLEM
                        } else {
                            // A handshake failure with no certificate cause in its chain.
                            ConnectorState.TLS_FAILED
                        }
                    is SSLException -> ConnectorState.TLS_FAILED
                    is InterruptedIOException -> ConnectorState.TIMED_OUT
                    else -> ConnectorState.TRANSPORT_ERROR
                }))
            }

            override fun onResponse(call: Call, response: Response) {
                val result = try {
                    response.use {
                        // One byte past the cap shows an oversize body without reading the rest.
                        val source = it.body?.source()
                        // request(n) is true only once n bytes are buffered; false means the
                        // source ended first, so the buffer already holds the whole body of at
                        // most CONNECTOR_MAX_BYTES.
                        if (source != null && source.request(CONNECTOR_MAX_BYTES + 1L)) {
                            // The status code is kept, but the body is dropped.
                            ConnectorHttpResponse(ConnectorState.RESPONSE_TOO_LARGE, it.code)
                        } else {
                            // A response without a body yields an empty array.
                            ConnectorHttpResponse(ConnectorState.AVAILABLE, it.code, source?.buffer?.readByteArray() ?: ByteArray(0))
                        }
                    }
                } catch (_: InterruptedIOException) {
                    // The call timeout can fire while the body is being read; this catch must stay
                    // ahead of IOException, its superclass.
                    ConnectorHttpResponse(ConnectorState.TIMED_OUT)
                } catch (_: IOException) {
                    ConnectorHttpResponse(ConnectorState.TRANSPORT_ERROR)
                }
                // response.use has already closed the response by the time the coroutine resumes.
                continuation.resume(result)
            }
        })
    }
}
