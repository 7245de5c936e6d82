/*
 * Probes one NetworkEndpoint, maps the probe's state to an explanatory sentence and reports it
 * prefixed with the checked host and port. Exceptions other than cancellation become a generic
 * failure message, and checkingState(false) runs on every exit.
 */
package online.telderia.floravivo

import android.content.Context

import java.util.concurrent.CancellationException

import online.telderia.floravivo.network.NetworkEndpoint
import online.telderia.floravivo.network.NetworkEndpointProbe
import online.telderia.floravivo.network.NetworkProbeState

internal suspend fun checkEndpoint(
    context: Context,
    endpoint: NetworkEndpoint,
    resultState: (String) -> Unit,
    checkingState: (Boolean) -> Unit
) {
    try {
        val result = NetworkEndpointProbe.check(context, endpoint)
        // Each state maps to exactly one sentence. DNS and TCP failures share their text with
        // their timeouts, so the report does not tell a failure from a timeout. Any state not
        // named here falls to the generic within-limits message.
        val meaning = when (result.state) {
            // REACHABLE splits on tlsVerified, and only a verified TLS identity lets the message
            // claim more than an open TCP port.
            NetworkProbeState.REACHABLE -> if (result.tlsVerified) {
                "The selected service answered, and its TLS certificate identity was verified."
            } else {
                "The selected TCP port answered. No encryption, sign-in or application health was verified."
            }
            NetworkProbeState.TLS_FAILED ->
                "TCP connected, but TLS verification failed or did not finish. The certificate, host name or protocol may need checking; I did not bypass it."
            NetworkProbeState.OUTSIDE_SELECTED_SCOPE ->
                "The address is outside this phone's observed local-link prefixes, so I did not connect. Check the selected network, address or VLAN."
            NetworkProbeState.DNS_UNSUPPORTED ->
                "This Android version does not support the cancellable name check used here. Enter the device's literal local IP address."
            NetworkProbeState.DNS_FAILED, NetworkProbeState.DNS_TIMED_OUT ->
                "The name did not resolve on the selected network during this check. Try its known local IP to distinguish DNS from service reachability."
            NetworkProbeState.PERMISSION_DENIED ->
                "Android denied this network check."
            NetworkProbeState.NO_NETWORK ->
                "The selected network is unavailable. Join the intended Wi-Fi or Ethernet network."
            NetworkProbeState.TCP_FAILED, NetworkProbeState.TCP_TIMED_OUT ->
                "The selected port did not answer. Check the address, service, firewall and client isolation; this alone does not prove the device is offline."
            else -> "The service check could not be completed within its limits. No result was inferred."
        }
        // For example, with host printer, port 631 and TCP_FAILED, the text begins "Checked
        // printer:631." and is followed by the port advice.
        resultState("Checked ${endpoint.host}:${endpoint.port}. $meaning")
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Unlike the normal path, this message names no host or port.
        resultState("The service check could not be completed.")
    } finally {
        checkingState(false)
    }
}
