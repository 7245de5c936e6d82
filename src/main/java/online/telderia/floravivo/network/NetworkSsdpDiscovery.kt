/*
 * Runs at most one IPv4 SSDP search at a time on a single daemon thread and exposes it as a
 * suspending call. discover admits a caller through the busy flag, then the worker checks the
 * active network through AndroidNetworkSnapshot and NetworkAddressPolicy, picks a bindable IPv4
 * address, and hands a bound multicast socket to runSsdpSearch behind SsdpIo. One SsdpCancellation
 * is shared by the coroutine and the worker, so cancelling the caller closes the socket. Every
 * exit clears busy before the caller is resumed.
 */
package online.telderia.floravivo.network

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Four-second IPv4 SSDP discovery over the current Wi-Fi/Ethernet link.
 * It makes no HTTP request or device-state change. Only one discovery worker
 * is admitted; responders are bounded and unverified.
 */
object NetworkSsdpDiscovery {

    /**
     * Set by compareAndSet in discover. It is cleared in the worker's finally block, or in the
     * outer catch when execute fails, so a concurrent caller gets BUSY at once instead of
     * queueing.
     */
    private val busy = AtomicBoolean(false)

    /**
     * One daemon thread, so searches run one after another and the thread does not keep the
     * process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "flora-ssdp").apply { isDaemon = true }
    }

    suspend fun discover(context: Context): SsdpDiscoveryResult =
        suspendCancellableCoroutine { continuation ->
            if (!busy.compareAndSet(false, true)) {
                continuation.resume(SsdpDiscoveryResult(SsdpState.BUSY))
                return@suspendCancellableCoroutine
            }
            val cancellation = SsdpCancellation()
            // Coroutine cancellation closes the attached socket, which unblocks a receive on the
            // worker; the result that follows is dropped by the isActive check.
            continuation.invokeOnCancellation { cancellation.cancel() }
            try {
                worker.execute {
                    val result = try {
                        // A cancel that arrives while the task is still queued skips the search
                        // without opening a socket.
                        if (cancellation.cancelled) {
                            SsdpDiscoveryResult(SsdpState.UNAVAILABLE)
                        } else {
                            search(context.applicationContext, cancellation)
                        }
                    } catch (_: SecurityException) {
                        SsdpDiscoveryResult(SsdpState.PERMISSION_DENIED)
                    } catch (_: Exception) {
                        SsdpDiscoveryResult(SsdpState.UNAVAILABLE)
                    } finally {
                        // Runs on every path, including normal completion, so the socket is always
                        // released through the shared cancellation.
                        cancellation.cancel()
                        // Cleared before resuming, so a caller that reacts to the result can start
                        // a new check at once.
                        busy.set(false)
                    }
                    if (continuation.isActive) continuation.resume(result)
                }
            } catch (_: Exception) {
                cancellation.cancel()
                busy.set(false)
                if (continuation.isActive) continuation.resume(SsdpDiscoveryResult(SsdpState.UNAVAILABLE))
            }
        }

    /**
     * Each precondition failure returns NO_NETWORK, PERMISSION_DENIED or UNSUPPORTED_LINK before
     * any socket is created.
     */
    private fun search(context: Context, cancellation: SsdpCancellation): SsdpDiscoveryResult {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
            ?: return SsdpDiscoveryResult(SsdpState.NO_NETWORK)
        val network = connectivity.activeNetwork
            ?: return SsdpDiscoveryResult(SsdpState.NO_NETWORK)
        val snapshot = AndroidNetworkSnapshot.read(context, network)
        if (snapshot.state == NetworkReadState.PERMISSION_DENIED) {
            return SsdpDiscoveryResult(SsdpState.PERMISSION_DENIED)
        }
        if (!NetworkAddressPolicy.localTransportPermitted(snapshot) ||
            snapshot.linkDetailsState != NetworkReadState.AVAILABLE
        ) {
            return SsdpDiscoveryResult(SsdpState.UNSUPPORTED_LINK)
        }
        // Takes the first observed address that parses as IPv4, has a prefix from 1 to 32 and is
        // an accepted source; IPv6 entries and a prefix of 0 are skipped.
        val bindable = snapshot.addresses.firstNotNullOfOrNull { observed ->
            val address = NetworkAddressPolicy.literal(observed.address) as? Inet4Address
            if (address != null &&
                observed.prefixLength in 1..32 &&
                SsdpProtocol.acceptsSource(observed.address, snapshot)) address else null
        } ?: return SsdpDiscoveryResult(SsdpState.UNSUPPORTED_LINK)
        val interfaceName = snapshot.interfaceName
            ?: return SsdpDiscoveryResult(SsdpState.UNSUPPORTED_LINK)
        val networkInterface = NetworkInterface.getByName(interfaceName)
            ?: return SsdpDiscoveryResult(SsdpState.UNSUPPORTED_LINK)
        // The named interface must be up and still hold the chosen address, or the snapshot no
        // longer matches the system.
        if (!networkInterface.isUp || Collections.list(networkInterface.inetAddresses)
                .none { it == bindable }) {
            return SsdpDiscoveryResult(SsdpState.UNSUPPORTED_LINK)
        }

        // Created unbound, so it is attached to the cancellation before bind; if cancel already
        // ran, attach closes it and bind then throws, which yields UNAVAILABLE.
        val socket = MulticastSocket(null)
        cancellation.attach(socket)
        socket.bind(InetSocketAddress(bindable, 0))
        network.bindSocket(socket)
        socket.networkInterface = networkInterface
        // A TTL of 1 keeps the multicast query on the local link.
        socket.timeToLive = 1
        // SSDP multicast group 239.255.255.250
        val multicast = InetAddress.getByAddress(byteArrayOf(239.toByte(), 255.toByte(), 255.toByte(), 250.toByte()))

        // linkUnchanged passes only while the same network is active with the same interface and
        // addresses.
        return runSsdpSearch(
            io = object : SsdpIo {
                override fun sendQuery() {
                    val query = SsdpProtocol.query
                    socket.send(DatagramPacket(query, query.size, multicast, 1900))
                }

                override fun receive(timeoutMillis: Int): SsdpPacket? {
                    socket.soTimeout = timeoutMillis
                    // One byte larger than MAX_DATAGRAM, so an oversized datagram arrives with
                    // length MAX_DATAGRAM + 1 instead of looking like an exact fit.
                    val buffer = ByteArray(SsdpProtocol.MAX_DATAGRAM + 1)
                    val packet = DatagramPacket(buffer, buffer.size)
                    return try {
                        socket.receive(packet)
                        SsdpPacket(packet.data, packet.length, packet.address.hostAddress.orEmpty())
                    } catch (_: SocketTimeoutException) {
                        null
                    }
                }

                override fun close() = socket.close()
            },
            snapshot = snapshot,
            cancellation = cancellation,
            elapsed = SystemClock::elapsedRealtime,
            wall = System::currentTimeMillis,
            linkUnchanged = {
                connectivity.activeNetwork == network &&
                    AndroidNetworkSnapshot.read(context, network).let { current ->
                        current.state == NetworkReadState.AVAILABLE &&
                            current.linkDetailsState == NetworkReadState.AVAILABLE &&
                            NetworkAddressPolicy.localTransportPermitted(current) &&
                            current.interfaceName == snapshot.interfaceName &&
                            current.addresses == snapshot.addresses
                    }
            },
        )
    }
}
