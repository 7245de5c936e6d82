/*
 * Runs local service discovery and reports one line through resultState: NetworkHelp's description
 * of the result, or a fixed fallback message when discovery or formatting throws.
 */
package online.telderia.floravivo

import android.content.Context

import java.util.concurrent.CancellationException

import online.telderia.floravivo.network.NetworkHelp
import online.telderia.floravivo.network.NetworkServiceDiscovery

internal suspend fun discoverServices(
    context: Context,
    resultState: (String) -> Unit,
    checkingState: (Boolean) -> Unit
) {
    try {
        val discovery = NetworkServiceDiscovery.discover(context)
        resultState(NetworkHelp.discovery(discovery))
    } catch (error: CancellationException) {
        // Cancellation is rethrown, so a cancelled check is never reported as a failed one;
        // finally still clears the checking flag.
        throw error
    } catch (error: Exception) {
        resultState("No local-discovery result could be verified.")
    } finally {
        checkingState(false)
    }
}
