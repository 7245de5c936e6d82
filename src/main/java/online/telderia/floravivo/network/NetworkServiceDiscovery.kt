/*
 * Runs a short, bounded DNS-SD browse on one network and returns what it collected. discover
 * checks its arguments, picks the network, checks its snapshot against NetworkAddressPolicy, then
 * starts one discovery listener per type and polls the network until the deadline or the buffer
 * limit. Listener callbacks fill a shared NetworkServiceBuffer. On API 34 and later, track
 * registers a service info callback for services found on the same network, and that callback adds
 * ports, addresses and an accepted flag. The active flag and the NetworkCleanup registrations are
 * shared by all callbacks, and the finally block clears the flag and closes the cleanup.
 */
package online.telderia.floravivo.network

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.SystemClock
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

object NetworkServiceDiscovery {
    /**
     * Default types for discover; they are also part of allowedTypes.
     */
    val HOME_TYPES = listOf("_http._tcp.", "_https._tcp.", "_smb._tcp.")

    /**
     * Allow-list in canonical form: lowercase with exactly one trailing dot.
     */
    private val allowedTypes = (HOME_TYPES + listOf(
        "_ssh._tcp.", "_ipp._tcp.", "_webdav._tcp.", "_webdavs._tcp.",
    )).toSet()

    // Runs NSD callbacks on the calling thread.
    private val direct = Executor { command -> command.run() }

    /**
     * Returns the canonical type or null. For example, "_HTTP._tcp" becomes "_http._tcp.", and
     * "_smb._tcp.." also becomes "_smb._tcp." because trimEnd removes every trailing dot before
     * one is added back.
     */
    internal fun canonicalType(value: String): String? {
        val normalized = value.lowercase().trimEnd('.') + "."
        return normalized.takeIf { it in allowedTypes }
    }

    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    suspend fun discover(
        context: Context,
        requestedTypes: List<String> = HOME_TYPES,
        durationMillis: Long = 4_000,
        selectedNetwork: Network? = null,
    ): NetworkDiscoveryResult {
        // A bad duration or type count throws IllegalArgumentException before the try block, so
        // nothing has started and report is never built.
        require(durationMillis in 1_000..8_000)
        require(requestedTypes.size in 1..4)
        // An unlisted type throws here. The size check runs before distinct, so "_http._tcp" and
        // "_HTTP._tcp." count as two requested types but start only one listener.
        val types = requestedTypes.map { requireNotNull(canonicalType(it)) }.distinct()
        val startedAt = SystemClock.elapsedRealtime()
        val buffer = NetworkServiceBuffer(types.toSet())
        val cleanup = NetworkCleanup()
        // Read by every callback so that work arriving after the window ends is ignored.
        val active = AtomicBoolean(true)
        // Written from NSD callback threads, so every access is synchronized.
        val failedTypes = linkedSetOf<String>()
        var resolvedNetwork: Network? = null
        // Builds every result. It re-reads the snapshot when a network is known; otherwise it uses
        // a zeroed UNAVAILABLE snapshot. The two booleans report whether network-bound discovery
        // (API 33) and per-service resolution (API 34) were possible.
        fun report(state: NetworkReadState, activeNetwork: Network?): NetworkDiscoveryResult {
            val networkSnapshot = activeNetwork?.let { AndroidNetworkSnapshot.read(context, it) }
                ?: NetworkSnapshot(0, 0, NetworkReadState.UNAVAILABLE)
            return NetworkDiscoveryResult(
                state,
                buffer.values(networkSnapshot),
                types,
                SystemClock.elapsedRealtime() - startedAt,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE,
                buffer.limitReached,
                synchronized(failedTypes) { failedTypes.toList() },
            )
        }
        try {
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
                ?: return report(NetworkReadState.UNAVAILABLE, null)
            val network = selectedNetwork ?: connectivity.activeNetwork
                ?: return report(NetworkReadState.NO_NETWORK, null)
            // Kept outside the try so the catch blocks can still report against the chosen
            // network.
            resolvedNetwork = network
            val snapshot = AndroidNetworkSnapshot.read(context, network)
            if (snapshot.state != NetworkReadState.AVAILABLE) return report(snapshot.state, network)
            if (!NetworkAddressPolicy.localTransportPermitted(snapshot)) return report(NetworkReadState.UNAVAILABLE, network)
            val nsd = context.getSystemService(NsdManager::class.java) ?: return report(NetworkReadState.UNAVAILABLE, network)
            // Maps each type-and-name key to the generation already tracked. trackerCount counts
            // trackers across all types.
            val startedTrackers = mutableMapOf<String, Long>()
            var trackerCount = 0
            for (type in types) {
                val listener = object : NsdManager.DiscoveryListener {
                    override fun onDiscoveryStarted(serviceType: String) {
                        // A discovery that starts after the window closed is stopped at once.
                        if (!active.get()) runCatching { nsd.stopServiceDiscovery(this) }
                    }

                    override fun onServiceFound(info: NsdServiceInfo) {
                        if (!active.get()) return
                        // A service that add refuses is not tracked. Below API 34, or when the
                        // service is on another network, it stays in the buffer without a
                        // resolution.
                        if (!buffer.add(
                                info.serviceName.orEmpty(),
                                info.serviceType.orEmpty(),
                                now = System.currentTimeMillis(),
                            ) ||
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                            info.network != network
                        ) return
                        // The NUL separator keeps different type and name pairs from producing the
                        // same key.
                        val key = "${info.serviceType}\u0000${info.serviceName}"
                        val generation = buffer.generation(info.serviceName.orEmpty(), info.serviceType.orEmpty())
                            ?: return
                        // At most 12 resolutions, and only one per service generation.
                        val shouldTrack = synchronized(startedTrackers) {
                            val startedGeneration = startedTrackers[key]
                            // If the same service is reported again with the same generation, it
                            // is skipped. A new generation gets a new tracker, but that tracker
                            // still counts toward the limit of 12.
                            if (trackerCount >= 12 || startedGeneration == generation) return@synchronized false
                            trackerCount++
                            startedTrackers[key] = generation
                            true
                        }
                        if (shouldTrack) track(
                            context,
                            nsd,
                            info,
                            network,
                            generation,
                            active,
                            cleanup,
                            buffer,
                        )
                    }

                    override fun onServiceLost(info: NsdServiceInfo) {
                        if (active.get()) buffer.remove(info.serviceName.orEmpty(), info.serviceType.orEmpty())
                    }

                    override fun onDiscoveryStopped(serviceType: String) = Unit
                    // Records the loop's canonical type rather than serviceType, so the size check
                    // in the final report compares like with like.
                    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                        synchronized(failedTypes) { failedTypes.add(type) }
                    }

                    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                        synchronized(failedTypes) { failedTypes.add(type) }
                    }
                }
                // On API 33 and later, discovery is bound to the chosen network and runs callbacks
                // inline. Earlier versions browse without a network binding.
                try {
                    cleanup.register(
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, network, direct, listener)
                            } else {
                                nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
                            }
                        },
                        { nsd.stopServiceDiscovery(listener) },
                    )
                } catch (_: SecurityException) {
                    // A permission failure ends the whole browse; the finally block still tears
                    // down listeners that were already started.
                    return report(NetworkReadState.PERMISSION_DENIED, network)
                } catch (_: Exception) {
                    // Other start errors mark only this type as failed and let the other types
                    // continue.
                    synchronized(failedTypes) { failedTypes.add(type) }
                }
            }
            val deadline = startedAt + durationMillis
            // Each pass re-checks the network, so losing it or failing the policy ends the browse
            // early with that state.
            while (SystemClock.elapsedRealtime() < deadline && !buffer.limitReached) {
                val current = AndroidNetworkSnapshot.read(context, network)
                if (current.state != NetworkReadState.AVAILABLE) return report(current.state, network)
                if (!NetworkAddressPolicy.localTransportPermitted(current)) return report(NetworkReadState.UNAVAILABLE, network)
                // Sleeps for at most 100 ms and never past the deadline. With 40 ms left it waits
                // 40 ms; with -5 ms left it waits 1 ms.
                delay(minOf(100, deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1))
            }
            // The result is UNAVAILABLE only when every distinct type failed; partial failures
            // still return AVAILABLE.
            val allFailed = synchronized(failedTypes) { failedTypes.size == types.size }
            return report(if (allFailed) NetworkReadState.UNAVAILABLE else NetworkReadState.AVAILABLE, network)
        } catch (error: CancellationException) {
            throw error
        } catch (error: SecurityException) {
            return report(NetworkReadState.PERMISSION_DENIED, resolvedNetwork)
        } catch (_: Exception) {
            return report(NetworkReadState.UNAVAILABLE, resolvedNetwork)
        } finally {
            // The flag is cleared before close, so callbacks fired during teardown do nothing.
            active.set(false)
            cleanup.close()
        }
    }

    /**
     * Registers a ServiceInfoCallback for one found service. Each update is re-checked against the
     * current network snapshot, and its addresses and port are written to the buffer under the
     * given generation. Lost events remove the entry for that generation. Registration goes
     * through cleanup so it is undone when discover ends, and a registration failure is ignored.
     */
    @SuppressLint("MissingPermission")
    internal fun track(
        context: Context,
        nsd: NsdManager,
        info: NsdServiceInfo,
        network: Network,
        generation: Long,
        active: AtomicBoolean,
        cleanup: NetworkCleanup,
        buffer: NetworkServiceBuffer,
    ) {
        val callback = object : NsdManager.ServiceInfoCallback {
            override fun onServiceUpdated(serviceInfo: NsdServiceInfo) {
                if (!active.get() || serviceInfo.network != network) return
                val snapshot = AndroidNetworkSnapshot.read(context, network)
                if (!NetworkAddressPolicy.localTransportPermitted(snapshot)) return
                val addresses = serviceInfo.hostAddresses
                // An update with more than 16 addresses or a port outside 1 to 65535 is dropped
                // without changing the buffer.
                if (addresses.size > 16 || serviceInfo.port !in 1..65535) return
                // Accepted only if there is at least one address and every address both parses and
                // passes the policy. One rejected address marks the whole entry as not accepted,
                // but the entry is still stored.
                val accepted = addresses.isNotEmpty() && addresses.all { address ->
                    NetworkEndpoint.parse(address.hostAddress.orEmpty(), serviceInfo.port)?.let {
                        NetworkAddressPolicy.permitted(address, it, snapshot)
                    } == true
                }
                buffer.add(
                    serviceInfo.serviceName.orEmpty(),
                    serviceInfo.serviceType.orEmpty(),
                    serviceInfo.port,
                    addresses.mapNotNull { it.hostAddress },
                    accepted,
                    System.currentTimeMillis(),
                    generation,
                )
            }

            override fun onServiceLost() {
                if (active.get()) buffer.remove(info.serviceName.orEmpty(), info.serviceType.orEmpty(), generation)
            }

            override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) = Unit
            override fun onServiceInfoCallbackUnregistered() = Unit
        }
        // Skipped if the window has already closed. runCatching swallows registration errors, and
        // the service then remains without addresses.
        if (active.get()) {
            runCatching {
                cleanup.register(
                    { nsd.registerServiceInfoCallback(info, direct, callback) },
                    { nsd.unregisterServiceInfoCallback(callback) },
                )
            }
        }
    }
}
