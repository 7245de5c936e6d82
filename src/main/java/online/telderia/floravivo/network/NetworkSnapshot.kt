/*
 * Holds one observation of the active connection and renders it as a first-person English summary.
 * `summary` checks `state` first: anything other than AVAILABLE returns a fixed sentence, so the
 * detail fields are read only for an available connection. The nullable Boolean fields use null
 * for unknown, and the summary words null differently from false.
 */
package online.telderia.floravivo.network

/**
 * Point-in-time observations of the active network connection.
 * This is a connection snapshot, not a home-network inventory.
 */
data class NetworkSnapshot(
    val observedAtMillis: Long,
    val elapsedRealtimeMillis: Long,
    val state: NetworkReadState,
    val networkHandle: Long? = null,
    val transports: Set<NetworkTransport> = emptySet(),
    val interfaceName: String? = null,
    val addresses: List<NetworkAddress> = emptyList(),
    val routes: List<NetworkRoute> = emptyList(),
    val dnsServers: List<String> = emptyList(),
    val hasInternetCapability: Boolean? = null,
    val validated: Boolean? = null,
    val captivePortal: Boolean? = null,
    val metered: Boolean? = null,
    val linkDetailsState: NetworkReadState = NetworkReadState.UNAVAILABLE,
    val wifi: WifiObservation = WifiObservation(NetworkReadState.UNAVAILABLE),
) {
    /**
     * Derived from `transports` rather than stored, so it always agrees with them, including after
     * `copy`.
     */
    val vpn: Boolean get() = transports.contains(NetworkTransport.VPN)

    fun summary(): String {
        if (state == NetworkReadState.PERMISSION_DENIED) {
            return "Android denied access to my connection details."
        }
        if (state == NetworkReadState.NO_NETWORK) {
            return "I have no active network connection."
        }
        if (state != NetworkReadState.AVAILABLE) {
            return "My connection details are unavailable."
        }

        // Each transport's enum name is lowercased with underscores turned into spaces; an empty
        // set joins to a blank string, which falls back to the unknown-transport phrase.
        val transportText = transports
            .joinToString(" and ") { it.name.lowercase().replace('_', ' ') }
            .ifBlank { "an unknown transport" }
        // Order matters: a captive portal is reported even when `validated` is true, and a null
        // capability falls through to the unconfirmed message.
        val validationText = when {
            captivePortal == true -> "Android reports a sign-in portal."
            validated == true -> "Android confirms internet access."
            hasInternetCapability == false -> "This connection does not advertise internet access."
            else -> "Android has not confirmed internet access."
        }
        val addressText = addresses.take(4).joinToString { "${it.address}/${it.prefixLength}" }
        val addressSummary = when {
            addressText.isEmpty() -> " Local addresses are unavailable."
            else -> " Local addresses: $addressText."
        }
        val meteredText = when (metered) {
            true -> " This connection is metered."
            false -> " This connection is unmetered."
            null -> " Metering is unknown."
        }

        // Each optional piece carries its own leading space, so they are concatenated directly.
        return "I'm connected through $transportText. $validationText$addressSummary$meteredText " +
            "These are connection observations, not a complete home-network inventory."
    }
}
