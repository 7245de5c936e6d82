/*
 * Maps each network command to a spoken reply. Status, diagnosis and security each read a fresh
 * network snapshot, device listing runs service discovery, and camera lookup scans the local
 * Wi-Fi. The caller's listen generation decides whether the camera scan's socket is kept in shared
 * view-model state or closed.
 */
package online.telderia.floravivo

import android.app.Application

import online.telderia.floravivo.network.AndroidNetworkSnapshot
import online.telderia.floravivo.network.LocalNetwork
import online.telderia.floravivo.network.NetworkHelp
import online.telderia.floravivo.network.NetworkIntent
import online.telderia.floravivo.network.NetworkServiceDiscovery

/**
 * Builds the spoken reply for a network command. Camera discovery only runs on an
 * active Wi-Fi connection.
 */
internal suspend fun FloraViewModel.networkRequestLine(
    command: NetworkIntent.Command,
    app: Application,
    generation: Long,
): String = when (command) {
    NetworkIntent.Command.STATUS -> AndroidNetworkSnapshot.read(app).summary()
    NetworkIntent.Command.DIAGNOSE -> NetworkHelp.diagnose(AndroidNetworkSnapshot.read(app))
    NetworkIntent.Command.SECURITY -> NetworkHelp.securityReview(AndroidNetworkSnapshot.read(app))
    NetworkIntent.Command.DEVICES -> NetworkHelp.discovery(NetworkServiceDiscovery.discover(app))
    NetworkIntent.Command.CAMERAS -> {
        // A null result means there was no active Wi-Fi, while an empty list means Wi-Fi was
        // present but nothing replied.
        val cameras = LocalNetwork.cameras(app) { socket ->
            // Keep the socket only while this listen generation is still current; otherwise close it.
            if (generation == listenGeneration) networkSocket = socket else socket?.close()
        }
        // When the scan was skipped, the reply count is logged as 0 and wifi=false marks that
        // case.
        convLog.event("network_discovery", "local=true replies=${cameras?.size ?: 0} wifi=${cameras != null}")
        when {
            cameras == null -> "Camera discovery needs an active Wi-Fi connection. I'm not scanning mobile data or other networks."
            cameras.isEmpty() ->
                "No ONVIF camera replied on this Wi-Fi during my short check. That doesn't mean no cameras exist; they may be on another network or not support discovery. Tapo needs a compatible model and its separate Camera Account."
            else ->
                "I found ${cameras.size} ONVIF camera${if (cameras.size == 1) "" else "s"}: " +
                    cameras.joinToString("; ") { "${it.label} at ${it.address}" } +
                    ". Discovery is not a signed-in camera connection. Tapo needs its separate local Camera Account before I can view it."
        }
    }
}
