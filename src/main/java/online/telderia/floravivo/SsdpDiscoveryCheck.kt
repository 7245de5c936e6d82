package online.telderia.floravivo

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import online.telderia.floravivo.network.NetworkSsdpDiscovery

/**
 * Reports the SSDP summary, or a fixed message if discovery throws. Cancellation still propagates,
 * and checkingState always ends false.
 */
internal suspend fun checkUpnpDiscovery(
    context: Context,
    resultState: MutableState<String>,
    checkingState: MutableState<Boolean>
) {
    try {
        val result = NetworkSsdpDiscovery.discover(context)
        resultState.value = result.summary()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        resultState.value = "No UPnP-discovery result could be verified."
    } finally {
        checkingState.value = false
    }
}
