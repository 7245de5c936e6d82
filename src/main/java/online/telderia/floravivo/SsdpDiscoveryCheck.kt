/*
 * Runs SSDP discovery through NetworkSsdpDiscovery and reports the result's own summary. It falls
 * back to a fixed UPnP message on any non-cancellation exception, and the checking flag is cleared
 * in every case.
 */
package online.telderia.floravivo

import android.content.Context

import java.util.concurrent.CancellationException

import online.telderia.floravivo.network.NetworkSsdpDiscovery

internal suspend fun discoverUpnp(
    context: Context,
    resultState: (String) -> Unit,
    checkingState: (Boolean) -> Unit
) {
    try {
        val result = NetworkSsdpDiscovery.discover(context)
        resultState(result.summary())
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        resultState("No UPnP-discovery result could be verified.")
    } finally {
        checkingState(false)
    }
}
