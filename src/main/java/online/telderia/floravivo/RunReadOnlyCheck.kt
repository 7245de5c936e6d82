/*
 * Runs a read-only inspection of the chosen appliance over the active network and reports one line
 * of text. The transport, bound to that network and the CA store, feeds the product reader; other
 * failures become a fixed message.
 */
package online.telderia.floravivo

import android.content.Context
import android.net.ConnectivityManager

import java.util.concurrent.CancellationException

import online.telderia.floravivo.network.NetworkEndpoint
import online.telderia.floravivo.network.connectors.ConnectorProduct
import online.telderia.floravivo.network.connectors.EndpointCaStore
import online.telderia.floravivo.network.connectors.LocalConnectorTransport
import online.telderia.floravivo.network.connectors.OpenWrtReadOnly
import online.telderia.floravivo.network.connectors.OpenWrtSession
import online.telderia.floravivo.network.connectors.SynologyReadOnly

suspend fun checkAppliance(
    context: Context,
    selected: NetworkEndpoint,
    caStore: EndpointCaStore,
    chosenProduct: ConnectorProduct,
    session: OpenWrtSession?,
    result: (String) -> Unit,
    busy: (Boolean) -> Unit,
): Unit = try {
    val network = context.getSystemService(ConnectivityManager::class.java)?.activeNetwork ?: run {
        result("There is no current network. Join the intended Wi-Fi or Ethernet LAN.")
        // The early return still passes through finally, so busy is cleared.
        return
    }
    val transport = LocalConnectorTransport(context, selected, network, caStore)
    val detail = when (chosenProduct) {
        ConnectorProduct.OPENWRT -> openWrtText(OpenWrtReadOnly(transport).inspect(session))
        ConnectorProduct.SYNOLOGY_DSM -> synologyText(SynologyReadOnly(transport).discover())
        // No reader or network call for TRUENAS.
        ConnectorProduct.TRUENAS -> "Guided setup only."
    }
    result("${selected.host}:${selected.port} — $detail")
} catch (cancellation: CancellationException) {
    throw cancellation
} catch (_: Exception) {
    result("The read-only check could not be completed. No device setting was changed.")
} finally {
    busy(false)
}
