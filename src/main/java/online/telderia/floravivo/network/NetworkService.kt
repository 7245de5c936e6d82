/*
 * Immutable record of one discovered service with its type, optional port, addresses, observation
 * time and two trust flags.
 */
package online.telderia.floravivo.network

data class NetworkService(
    val name: String,
    val type: String,
    val port: Int? = null,
    val addresses: List<String> = emptyList(),
    val observedAtMillis: Long,
    val localLinkConfirmed: Boolean = false,
    val identityVerified: Boolean = false,
)
