/*
 * Outcome of an SSDP search; runSsdpSearch itself sets only COMPLETE or NETWORK_CHANGED.
 */
package online.telderia.floravivo.network

enum class SsdpState { COMPLETE, NO_NETWORK, UNSUPPORTED_LINK, PERMISSION_DENIED, NETWORK_CHANGED, BUSY, UNAVAILABLE }
