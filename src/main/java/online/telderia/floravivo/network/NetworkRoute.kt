/*
 * Plain value holding one route's destination, prefix length, optional gateway and default flag.
 */
package online.telderia.floravivo.network

data class NetworkRoute(
    val destination: String,
    val prefixLength: Int,
    val gateway: String?,
    val isDefault: Boolean,
)
