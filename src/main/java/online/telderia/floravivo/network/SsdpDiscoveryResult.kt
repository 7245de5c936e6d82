/*
 * Renders the result as text. It writes one message per state, one line per responder, a note when
 * the limit was hit, and a fixed scope disclaimer.
 */
package online.telderia.floravivo.network

/** Outcome of a local-network UPnP/SSDP check. */
data class SsdpDiscoveryResult(
    val state: SsdpState,
    val responders: List<SsdpResponder> = emptyList(),
    val limitReached: Boolean = false,
) {
    fun summary(): String = buildString {
        append(when (state) {
            // COMPLETE has two wordings. With no responders it says an empty result does not prove
            // an empty network; with, say, 3 it reads "Observed 3 unverified UPnP responder(s):".
            SsdpState.COMPLETE -> if (responders.isEmpty()) {
                "No matching UPnP replies arrived during this check. This does not mean the network is empty."
            } else {
                "Observed ${responders.size} unverified UPnP responder(s):"
            }
            SsdpState.NO_NETWORK -> "No active network is available."
            SsdpState.UNSUPPORTED_LINK -> "This check needs a current Wi-Fi or Ethernet link with an observed IPv4 address and prefix, without a VPN."
            SsdpState.PERMISSION_DENIED -> "Android denied this local-network check."
            SsdpState.NETWORK_CHANGED -> "The selected network changed or became unavailable; discovery stopped. Any replies below are partial observations."
            SsdpState.BUSY -> "The previous UPnP check is still closing. Try again when it has finished."
            SsdpState.UNAVAILABLE -> "The UPnP check could not finish. Any replies below are partial observations."
        })
        responders.forEach { responder ->
            append("\n${responder.address} — ${responder.server.ifEmpty { "UPnP responder" }} (unverified)")
        }
        if (limitReached) append("\nThe response limit was reached; results are partial.")
        // Appended for every state, including BUSY and NO_NETWORK.
        append(
            "\nOnly IPv4 UPnP root-device replies on this local link during four seconds. " +
                "Sleeping devices, other protocols, IPv6-only devices, isolated clients and other VLANs may be invisible. " +
                "Names and claimed identities are untrusted. No advertised URL was opened or device changed.",
        )
    }
}
