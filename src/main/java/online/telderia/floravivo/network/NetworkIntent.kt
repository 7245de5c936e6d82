package online.telderia.floravivo.network

import android.content.Context
import java.util.Locale

/** Small, local-only intent grammar of fixed phrases. */
object NetworkIntent {
    enum class Command {
        STATUS,
        CAMERAS,
        DIAGNOSE,
        DEVICES,
        SECURITY,
    }

    /**
     * Matching is exact on the normalised phrase, and anything unlisted returns null. For example,
     * "Hey Flora, check your Wi-Fi?" becomes "check your wifi".
     */
    fun parse(text: String): Command? {
        val normalised = text.lowercase(Locale.ROOT)
            .replace("wi-fi", "wifi")
            .replace(Regex("[?!.,]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        // The prefix group repeats, so "flora please can you" is fully removed. Only one trailing
        // " please" is dropped.
        val withoutAddress = normalised
            .replace(Regex("^(?:(?:hey flora|flora|please|can you|could you) )+"), "")
            .removeSuffix(" please")
        // New phrases must be written in normalised form: lowercase, no punctuation, single
        // spaces.
        return when (withoutAddress) {
            "what are you connected to" ,
            "what network are you connected to",
            "show your network",
            "check your wifi",
            "check your wi fi",
            "check your connection",
            "check your network" -> Command.STATUS
            "find my cameras" ,
            "find cameras on the network",
            "find tapo cameras",
            "what cameras are on the network",
            "discover network cameras",
            "find network cameras",
            "check for network cameras" -> Command.CAMERAS
            "diagnose my network" ,
            "diagnose my wifi",
            "diagnose my wi fi",
            "diagnose wifi",
            "diagnose wi fi",
            "troubleshoot my network",
            "troubleshoot my wifi",
            "why is my wifi slow",
            "help fix my wifi",
            "check my internet connection" -> Command.DIAGNOSE
            "find devices on my network",
            "what devices are on my network",
            "find network devices",
            "discover devices on my network",
            "find my nas",
            "show network devices",
            "find network services" -> Command.DEVICES
            "review my home network security",
            "check my home network security",
            "help secure my home network" -> Command.SECURITY
            else -> null
        }
    }

    /**
     * Builds the spoken reply from fresh local observations; each command reads its own snapshot.
     * Camera discovery only runs on an active Wi-Fi connection.
     */
    suspend fun read(context: Context, command: Command): String = when (command) {
        Command.STATUS -> AndroidNetworkSnapshot.read(context).summary()
        Command.DIAGNOSE -> NetworkHelp.diagnose(AndroidNetworkSnapshot.read(context))
        Command.SECURITY -> NetworkHelp.securityReview(AndroidNetworkSnapshot.read(context))
        Command.DEVICES -> NetworkHelp.discovery(NetworkServiceDiscovery.discover(context))
        Command.CAMERAS -> {
            val cameras = LocalNetwork.cameras(context) {}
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
}
