/*
 * Eleven transport kinds, ending in OTHER; the enum holds no data or behaviour.
 */
package online.telderia.floravivo.network

/** Coarse network transport type. */
enum class NetworkTransport {
    WIFI,
    CELLULAR,
    ETHERNET,
    VPN,
    BLUETOOTH,
    WIFI_AWARE,
    LOWPAN,
    USB,
    THREAD,
    SATELLITE,
    OTHER,
}
