/*
 * Captures one point-in-time NetworkSnapshot of a given network, or of the active network when
 * none is passed, from ConnectivityManager. read stamps wall-clock and elapsed-realtime times
 * first, so every result, including failures, carries the same pair. When a step can't proceed, it
 * returns early with UNAVAILABLE, NO_NETWORK or PERMISSION_DENIED. On success it maps transport
 * flags, copies capped lists of addresses, routes and DNS servers from LinkProperties, and reads
 * capability flags. It delegates signal details to wifi, which reads them only when the transport
 * set contains WIFI.
 */
package online.telderia.floravivo.network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock

object AndroidNetworkSnapshot {

    fun read(
        context: Context,
        selectedNetwork: Network? = null,
    ): NetworkSnapshot {
        // Both clocks are read once, before any system call, so all return paths report the same
        // instant; the elapsed value is monotonic and unaffected by wall-clock changes.
        val capturedAtEpochMs = System.currentTimeMillis()
        val observedAtElapsedMs = SystemClock.elapsedRealtime()
        return try {
            // A missing ConnectivityManager counts as UNAVAILABLE, kept distinct from NO_NETWORK,
            // which means the service answered but no network was passed or active.
            val manager =
                context.getSystemService(ConnectivityManager::class.java)
                    ?: return NetworkSnapshot(
                        observedAtMillis = capturedAtEpochMs,
                        elapsedRealtimeMillis = observedAtElapsedMs,
                        state = NetworkReadState.UNAVAILABLE,
                    )

            // A caller-supplied network takes priority over the default active network.
            val network =
                selectedNetwork
                    ?: manager.activeNetwork
                    ?: return NetworkSnapshot(
                        observedAtMillis = capturedAtEpochMs,
                        elapsedRealtimeMillis = observedAtElapsedMs,
                        state = NetworkReadState.NO_NETWORK,
                    )

            // Null capabilities still produce a snapshot that records the network handle, so
            // callers can tell which network could not be read.
            val capabilities =
                manager.getNetworkCapabilities(network)
                    ?: return NetworkSnapshot(
                        observedAtMillis = capturedAtEpochMs,
                        elapsedRealtimeMillis = observedAtElapsedMs,
                        state = NetworkReadState.UNAVAILABLE,
                        networkHandle = network.networkHandle,
                    )

            val transports =
                buildSet {
                    // Maps platform transport constants to app enum values; several can be set at
                    // once, e.g. a VPN running over Wi-Fi yields both WIFI and VPN.
                    listOf(
                        NetworkCapabilities.TRANSPORT_WIFI to NetworkTransport.WIFI,
                        NetworkCapabilities.TRANSPORT_CELLULAR to NetworkTransport.CELLULAR,
                        NetworkCapabilities.TRANSPORT_ETHERNET to NetworkTransport.ETHERNET,
                        NetworkCapabilities.TRANSPORT_VPN to NetworkTransport.VPN,
                        NetworkCapabilities.TRANSPORT_BLUETOOTH to NetworkTransport.BLUETOOTH,
                        NetworkCapabilities.TRANSPORT_WIFI_AWARE to NetworkTransport.WIFI_AWARE,
                    ).forEach { (transport, enum) ->
                        if (capabilities.hasTransport(transport)) add(enum)
                    }
                    // Newer transports are checked only on API levels where the constant exists:
                    // LOWPAN from 27, USB from 31, THREAD from 34 and SATELLITE from 35.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 &&
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)
                    ) {
                        add(NetworkTransport.LOWPAN)
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB)
                    ) {
                        add(NetworkTransport.USB)
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_THREAD)
                    ) {
                        add(NetworkTransport.THREAD)
                    }
                    if (Build.VERSION.SDK_INT >= 35 &&
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_SATELLITE)
                    ) {
                        add(NetworkTransport.SATELLITE)
                    }
                    // Keeps the set non-empty, so a network with none of the listed transports is
                    // reported as OTHER.
                    if (isEmpty()) add(NetworkTransport.OTHER)
                }

            // LinkProperties can be null even when capabilities exist; then interface, addresses,
            // routes and DNS come out empty, and linkDetailsState is UNAVAILABLE while state stays
            // AVAILABLE.
            val properties = manager.getLinkProperties(network)
            NetworkSnapshot(
                observedAtMillis = capturedAtEpochMs,
                elapsedRealtimeMillis = observedAtElapsedMs,
                state = NetworkReadState.AVAILABLE,
                networkHandle = network.networkHandle,
                transports = transports,
                interfaceName =
                    properties?.interfaceName?.let {
                        networkLabel(it, 32)
                    },
                addresses =
                    properties
                        ?.linkAddresses
                        ?.take(32)
                        ?.mapNotNull { address ->
                            address.address.hostAddress?.let {
                                // Addresses whose host string is null are dropped after the cap of
                                // 32, so the list can be shorter than the number taken.
                                NetworkAddress(it, address.prefixLength)
                            }
                        }
                        .orEmpty(),
                routes =
                    properties
                        ?.routes
                        ?.take(64)
                        ?.map { route ->
                            NetworkRoute(
                                destination = route.destination.address.hostAddress.orEmpty(),
                                prefixLength = route.destination.prefixLength,
                                gateway = route.gateway?.hostAddress,
                                isDefault = route.isDefaultRoute,
                            )
                        }
                        .orEmpty(),
                dnsServers =
                    properties
                        ?.dnsServers
                        ?.take(16)
                        ?.mapNotNull { it.hostAddress }
                        .orEmpty(),
                hasInternetCapability = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                validated =
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                captivePortal =
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
                metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
                linkDetailsState =
                    if (properties == null) NetworkReadState.UNAVAILABLE else NetworkReadState.AVAILABLE,
                wifi = wifi(context, capabilities, transports),
            )
        } catch (_: SecurityException) {
            // A SecurityException from any system call above yields PERMISSION_DENIED with no
            // handle or details, even if earlier steps succeeded.
            NetworkSnapshot(
                observedAtMillis = capturedAtEpochMs,
                elapsedRealtimeMillis = observedAtElapsedMs,
                state = NetworkReadState.PERMISSION_DENIED,
            )
        } catch (_: Exception) {
            // Any other failure collapses to UNAVAILABLE, again without partial details.
            NetworkSnapshot(
                observedAtMillis = capturedAtEpochMs,
                elapsedRealtimeMillis = observedAtElapsedMs,
                state = NetworkReadState.UNAVAILABLE,
            )
        }
    }

    /**
     * Returns signal details only for networks whose transports include WIFI and only when
     * ACCESS_WIFI_STATE is granted; otherwise it returns just a state.
     */
    private fun wifi(
        context: Context,
        capabilities: NetworkCapabilities,
        transports: Set<NetworkTransport>,
    ): online.telderia.floravivo.network.WifiObservation {
        if (NetworkTransport.WIFI !in transports) {
            return WifiObservation(NetworkReadState.UNAVAILABLE)
        }
        if (context.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return WifiObservation(NetworkReadState.PERMISSION_DENIED)
        }
        return try {
            @Suppress("DEPRECATION")
            val info =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android 10 the WifiInfo comes from the network's own transportInfo, so
                    // it describes the network being read; a transportInfo of another type leads
                    // to UNAVAILABLE.
                    capabilities.transportInfo as? WifiInfo
                } else {
                    // Older releases fall back to WifiManager.connectionInfo, read through the
                    // application context.
                    context.applicationContext.getSystemService(WifiManager::class.java)?.connectionInfo
                }
                    ?: return WifiObservation(NetworkReadState.UNAVAILABLE)

            // Out-of-range readings become null instead of failing the observation; frequency and
            // link speed keep only positive values.
            WifiObservation(
                state = NetworkReadState.AVAILABLE,
                quality =
                    WifiQuality(
                        rssiDbm =
                            info.rssi.takeIf {
                                // RSSI is kept only from -126 to -1 dBm, so -60 stays -60 while 0
                                // or -130 become null.
                                it >= -126 && it < 0
                            },
                        frequencyMhz = info.frequency.takeIf { it > 0 },
                        linkSpeedMbps = info.linkSpeed.takeIf { it > 0 },
                    ),
            )
        } catch (_: SecurityException) {
            // Mirrors read's handling: a SecurityException gives PERMISSION_DENIED and any other
            // exception gives UNAVAILABLE.
            WifiObservation(NetworkReadState.PERMISSION_DENIED)
        } catch (_: Exception) {
            WifiObservation(NetworkReadState.UNAVAILABLE)
        }
    }
}
