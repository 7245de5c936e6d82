/*
 * Lists probe outcomes, keeping DNS, TCP, TLS and scope failures apart from general timeouts.
 */
package online.telderia.floravivo.network

enum class NetworkProbeState {
    REACHABLE,
    NO_NETWORK,
    PERMISSION_DENIED,
    DNS_UNSUPPORTED,
    DNS_FAILED,
    DNS_TIMED_OUT,
    OUTSIDE_SELECTED_SCOPE,
    TCP_FAILED,
    TCP_TIMED_OUT,
    TLS_FAILED,
    TIMED_OUT,
    UNAVAILABLE,
}
