/*
 * Reads a CA certificate chosen by URI and previews its fingerprint in the endpoint CA store
 * without importing it. A usable preview goes to the pending callback for later confirmation.
 * Rejections, timeouts and read failures become messages for result, and busy is cleared in every
 * outcome.
 */
package online.telderia.floravivo

import android.content.Context
import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import online.telderia.floravivo.network.NetworkEndpoint
import online.telderia.floravivo.network.connectors.EndpointCaState
import online.telderia.floravivo.network.connectors.EndpointCaStore

internal suspend fun chooseCa(context: Context, uri: Uri, caStore: EndpointCaStore, selected: NetworkEndpoint, pending: (PendingApplianceCa?) -> Unit, result: (String) -> Unit, busy: (Boolean) -> Unit) {
    try {
        try {
            val input = applianceCaInput(context.contentResolver, uri)
            val bytes = importApplianceCaBytes(input)
            val (ca, state) = withContext(Dispatchers.IO) {
                val preview = caStore.fingerprint(bytes)
                // A pending CA is built only when the state is AVAILABLE and a fingerprint exists.
                // The state is returned either way so caExplanation can describe a rejection.
                if (preview.state != EndpointCaState.AVAILABLE || preview.sha256 == null) null to preview.state
                else PendingApplianceCa(selected, bytes, preview.sha256, preview.validUntilMillis) to preview.state
            }
            if (ca != null) pending(ca) else result(caExplanation(state))
        } catch (timeout: TimeoutCancellationException) {
            result("The certificate provider did not finish within ten seconds. Cancellation and closure of owned resources were requested; an unresponsive Android provider may still be finishing. No CA was imported.")
        } catch (caught: CancellationException) {
            // This handler must come after the timeout handler, since TimeoutCancellationException
            // is itself a CancellationException. Other cancellations are rethrown rather than
            // reported as read failures.
            throw caught
        } catch (failure: Exception) {
            result("The certificate could not be read. Choose one CA certificate of at most 64 KiB.")
        }
    } finally {
        busy(false)
    }
}
