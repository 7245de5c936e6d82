package online.telderia.floravivo.network

/**
 * One observed local address literal with its prefix length.
 */
data class NetworkAddress(val address: String, val prefixLength: Int)
