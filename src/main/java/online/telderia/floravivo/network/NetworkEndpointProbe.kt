/*
 * Checks whether one endpoint can be reached over a chosen Android Network. check picks that
 * network and confirms through AndroidNetworkSnapshot that it is available and in scope. It then
 * takes the host as a literal address or resolves it on that same network, and tries up to two
 * permitted addresses with connect until one is REACHABLE. DNS callbacks and blocking socket work
 * both run on a shared two-thread pool and are bridged back into coroutines, with every resume
 * guarded by continuation.isActive. Outcomes come back as NetworkProbeResult states rather than
 * exceptions; only cancellation and an invalid timeout escape to the caller.
 */
package online.telderia.floravivo.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.DnsResolver
import android.net.Network
import android.os.Build
import android.os.CancellationSignal
import android.os.SystemClock
import androidx.annotation.RequiresApi
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** Resolves endpoint hosts on the selected Network and runs one bounded TCP connection per candidate address. */
object NetworkEndpointProbe {
    /**
     * Both DNS callbacks and blocking connects share these two daemon threads, so two probes stuck
     * in a connect or handshake leave later work queued until a thread frees up; the daemon flag
     * keeps the pool from holding the process alive.
     */
    private val executor = Executors.newFixedThreadPool(2) { runnable ->
        Thread(runnable, "flora-network-check").apply { isDaemon = true }
    }

    suspend fun check(
        context: Context,
        endpoint: NetworkEndpoint,
        selectedNetwork: Network? = null,
        timeoutMillis: Long = 10_000
    ): NetworkProbeResult {
        // This check sits outside the try, so a timeout outside 1,000–12,000 ms throws
        // IllegalArgumentException to the caller instead of becoming a state.
        require(timeoutMillis in 1_000..12_000)
        // One wall-clock stamp is shared by every result this call can return.
        val observedAt = System.currentTimeMillis()
        // Kept as a var so the catch blocks can report the handle once it is known; it stays null
        // if the call fails before a network is chosen.
        var selectedHandle: Long? = null
        return try {
            val manager = context.getSystemService(ConnectivityManager::class.java)
                ?: return result(endpoint, selectedHandle, observedAt, NetworkProbeState.UNAVAILABLE)
            // An explicit network wins over the active default; if neither exists the result is
            // NO_NETWORK.
            val network = selectedNetwork ?: manager.activeNetwork
                ?: return result(endpoint, selectedHandle, observedAt, NetworkProbeState.NO_NETWORK)
            selectedHandle = network.networkHandle
            val snapshot = AndroidNetworkSnapshot.read(context, network)
            if (snapshot.state == NetworkReadState.PERMISSION_DENIED) {
                return result(endpoint, selectedHandle, observedAt, NetworkProbeState.PERMISSION_DENIED)
            }
            // Every non-available read state other than PERMISSION_DENIED collapses to NO_NETWORK.
            if (snapshot.state != NetworkReadState.AVAILABLE) {
                return result(endpoint, selectedHandle, observedAt, NetworkProbeState.NO_NETWORK)
            }
            if (endpoint.scope == EndpointScope.LOCAL_LINK &&
                !NetworkAddressPolicy.localTransportPermitted(snapshot)
            ) {
                return result(endpoint, selectedHandle, observedAt, NetworkProbeState.OUTSIDE_SELECTED_SCOPE)
            }

            // The whole resolve-and-connect sequence is bounded; if it does not finish in time,
            // the block yields null and the elvis below reports TIMED_OUT, while the cancellation
            // closes any open sockets through connect's cleanup.
            withTimeoutOrNull(timeoutMillis) {
                // A literal host skips DNS; below Q the per-network DnsResolver is unavailable, so
                // hostnames report DNS_UNSUPPORTED instead of using a process-wide lookup.
                val dns = NetworkAddressPolicy.literal(endpoint.host)?.let {
                    DnsAnswer(listOf(it), null)
                } ?: if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    DnsAnswer(emptyList(), NetworkProbeState.DNS_UNSUPPORTED)
                } else {
                    resolve(network, endpoint.host)
                }
                // Labelled returns give the block a non-null value, so early failures are never
                // mistaken for the timeout.
                dns.failure?.let {
                    return@withTimeoutOrNull result(endpoint, selectedHandle, observedAt, it)
                }
                // Duplicates are dropped by textual address, then by policy, and at most two
                // remain; for example, an answer of A, A, B, C that is all permitted gives
                // candidates A and B.
                val candidates = dns.addresses
                    .distinctBy { it.hostAddress }
                    .filter { NetworkAddressPolicy.permitted(it, endpoint, snapshot) }
                    .take(2)
                // DNS may succeed and still leave no candidate once policy filters every address
                // out.
                if (candidates.isEmpty()) {
                    return@withTimeoutOrNull result(
                        endpoint, selectedHandle, observedAt, NetworkProbeState.OUTSIDE_SELECTED_SCOPE
                    )
                }

                // The loop always runs at least once here, so this placeholder is replaced by the
                // last attempt's result.
                var latestFailure = result(endpoint, selectedHandle, observedAt, NetworkProbeState.TCP_FAILED)
                for (address in candidates) {
                    // The network is re-read before each attempt because it may change between
                    // tries; any failed check ends the probe instead of moving on to the next
                    // address.
                    val currentSnapshot = AndroidNetworkSnapshot.read(context, network)
                    if (currentSnapshot.state == NetworkReadState.PERMISSION_DENIED) {
                        return@withTimeoutOrNull result(
                            endpoint, selectedHandle, observedAt, NetworkProbeState.PERMISSION_DENIED
                        )
                    }
                    if (currentSnapshot.state != NetworkReadState.AVAILABLE) {
                        return@withTimeoutOrNull result(
                            endpoint, selectedHandle, observedAt, NetworkProbeState.NO_NETWORK
                        )
                    }
                    if (!NetworkAddressPolicy.permitted(address, endpoint, currentSnapshot)) {
                        return@withTimeoutOrNull result(
                            endpoint, selectedHandle, observedAt, NetworkProbeState.OUTSIDE_SELECTED_SCOPE
                        )
                    }
                    val connected = connect(network, endpoint, address, observedAt)
                    // The second candidate is tried only after the first fails.
                    if (connected.state == NetworkProbeState.REACHABLE) return@withTimeoutOrNull connected
                    latestFailure = connected
                }
                latestFailure
            } ?: result(endpoint, selectedHandle, observedAt, NetworkProbeState.TIMED_OUT)
        } catch (failure: CancellationException) {
            // Cancellation is rethrown so structured cancellation still works; it must be caught
            // before the generic Exception handler, which would otherwise swallow it.
            throw failure
        } catch (_: SecurityException) {
            // A SecurityException from any system call above maps to PERMISSION_DENIED, and any
            // other exception maps to UNAVAILABLE.
            result(endpoint, selectedHandle, observedAt, NetworkProbeState.PERMISSION_DENIED)
        } catch (_: Exception) {
            result(endpoint, selectedHandle, observedAt, NetworkProbeState.UNAVAILABLE)
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private suspend fun resolve(network: Network, host: String): DnsAnswer {
        // DNS has its own 3-second cap inside the outer timeout; when it expires, the answer is
        // DNS_TIMED_OUT.
        return withTimeoutOrNull(3_000) {
            suspendCancellableCoroutine { continuation ->
                val signal = CancellationSignal()
                // Cancelling the coroutine also cancels the pending DnsResolver query.
                continuation.invokeOnCancellation { signal.cancel() }
                try {
                    DnsResolver.getInstance().query(
                        network,
                        host,
                        DnsResolver.FLAG_EMPTY,
                        executor,
                        signal,
                        object : DnsResolver.Callback<List<InetAddress>> {
                            override fun onAnswer(answer: List<InetAddress>, rCode: Int) {
                                // A callback that arrives after a timeout or cancellation is
                                // dropped instead of resuming again.
                                if (!continuation.isActive) return
                                // rCode 0 is the DNS no-error code; a no-error reply with no
                                // addresses still counts as DNS_FAILED, and at most 16 addresses
                                // are kept.
                                if (rCode == 0 && answer.isNotEmpty()) {
                                    continuation.resume(DnsAnswer(answer.take(16), null))
                                } else {
                                    continuation.resume(
                                        DnsAnswer(emptyList(), NetworkProbeState.DNS_FAILED)
                                    )
                                }
                            }

                            override fun onError(error: DnsResolver.DnsException) {
                                if (continuation.isActive) {
                                    continuation.resume(DnsAnswer(emptyList(), NetworkProbeState.DNS_FAILED))
                                }
                            }
                        }
                    )
                } catch (_: SecurityException) {
                    // query can throw synchronously; these handlers turn that into an answer
                    // instead of leaving the continuation hanging.
                    if (continuation.isActive) {
                        continuation.resume(DnsAnswer(emptyList(), NetworkProbeState.PERMISSION_DENIED))
                    }
                } catch (_: Exception) {
                    if (continuation.isActive) {
                        continuation.resume(DnsAnswer(emptyList(), NetworkProbeState.DNS_FAILED))
                    }
                }
            }
        } ?: DnsAnswer(emptyList(), NetworkProbeState.DNS_TIMED_OUT)
    }

    internal suspend fun connect(
        network: Network,
        endpoint: NetworkEndpoint,
        address: InetAddress,
        observedAt: Long
    ): NetworkProbeResult = suspendCancellableCoroutine { continuation ->
        val cleanup = NetworkCleanup()
        // Closing the registered sockets on cancellation unblocks a pool thread stuck in connect
        // or a handshake.
        continuation.invokeOnCancellation { cleanup.close() }
        executor.execute {
            val startedAt = SystemClock.elapsedRealtime()
            var tlsEstablished = false
            // This tracks the current phase: it switches to TLS_FAILED once TCP has connected, so
            // a later exception is reported against the handshake.
            var failure = NetworkProbeState.TCP_FAILED
            fun resolve(state: NetworkProbeState) {
                if (continuation.isActive) {
                    continuation.resume(
                        result(
                            endpoint, network, observedAt, address, startedAt, tlsEstablished, state
                        )
                    )
                }
            }
            try {
                // A probe cancelled while it waited in the queue never opens a socket.
                if (!continuation.isActive) return@execute
                val socket = Socket()
                // The close is registered before connecting so that cancellation during connect
                // can still close this socket.
                cleanup.add { socket.close() }
                // Binding sends the connection over the chosen network rather than the process
                // default.
                network.bindSocket(socket)
                socket.soTimeout = 2_000
                // Connect to the numeric candidate, never performing a second process-default lookup.
                socket.connect(InetSocketAddress(address, endpoint.port), 2_000)
                if (endpoint.tls) {
                    failure = NetworkProbeState.TLS_FAILED
                    // The TLS layer wraps the already connected socket with autoClose set to true;
                    // the host and port given here are used for verification, not for a new
                    // connection.
                    val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                        .createSocket(socket, endpoint.host, endpoint.port, true) as SSLSocket
                    cleanup.add { tls.close() }
                    tls.soTimeout = 2_000
                    val parameters = tls.sslParameters
                    // With HTTPS identification, the handshake checks the certificate against
                    // endpoint.host, and a mismatch throws, which maps to TLS_FAILED.
                    parameters.endpointIdentificationAlgorithm = "HTTPS"
                    // SNI is set only for names, because literal IP addresses are not valid SNI
                    // host names.
                    if (NetworkAddressPolicy.literal(endpoint.host) == null) {
                        parameters.serverNames = listOf(SNIHostName(endpoint.host))
                    }
                    // sslParameters returns a copy, so the edited parameters must be written back
                    // to take effect.
                    tls.sslParameters = parameters
                    tls.startHandshake()
                    tlsEstablished = true
                }
                if (continuation.isActive) {
                    continuation.resume(
                        result(
                            endpoint,
                            network,
                            observedAt,
                            address,
                            startedAt,
                            tlsEstablished,
                            NetworkProbeState.REACHABLE
                        )
                    )
                }
            } catch (_: SecurityException) {
                resolve(NetworkProbeState.PERMISSION_DENIED)
            } catch (_: SocketTimeoutException) {
                // A timeout during the handshake stays TLS_FAILED; a timeout during the TCP
                // connect becomes TCP_TIMED_OUT.
                resolve(if (failure == NetworkProbeState.TLS_FAILED) failure else NetworkProbeState.TCP_TIMED_OUT)
            } catch (_: Exception) {
                resolve(failure)
            } finally {
                // The sockets are closed even on success, so a reachable result never leaves a
                // connection open.
                cleanup.close()
            }
        }
    }

    /**
     * A non-null failure means addresses should be ignored.
     */
    private data class DnsAnswer(val addresses: List<InetAddress>, val failure: NetworkProbeState?)

    /**
     * elapsedMillis is measured on the monotonic clock up to the moment this result is built, so
     * it includes the TLS handshake.
     */
    private fun result(
        endpoint: NetworkEndpoint,
        network: Network,
        observedAt: Long,
        address: InetAddress,
        startedAt: Long,
        tlsEstablished: Boolean,
        state: NetworkProbeState
    ): NetworkProbeResult = NetworkProbeResult(
        endpoint = endpoint,
        networkHandle = network.networkHandle,
        observedAtMillis = observedAt,
        state = state,
        address = address.hostAddress,
        elapsedMillis = SystemClock.elapsedRealtime() - startedAt,
        tlsVerified = tlsEstablished
    )

    /**
     * This form is for outcomes reached before any address was tried, where the network handle may
     * still be null.
     */
    private fun result(
        endpoint: NetworkEndpoint,
        selectedNetworkHandle: Long?,
        observedAt: Long,
        state: NetworkProbeState
    ): NetworkProbeResult = NetworkProbeResult(
        endpoint, selectedNetworkHandle, observedAt, state
    )
}
