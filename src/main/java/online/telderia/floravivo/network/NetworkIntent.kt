/*
 * Maps a typed or spoken request to one of five commands by exact match against fixed phrases
 * after normalisation. Any other wording returns null.
 */
package online.telderia.floravivo.network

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

    fun parse(text: String): Command? {
        // Lowercases the text, rewrites "wi-fi" as "wifi", turns ?!., into spaces, collapses
        // whitespace and trims. "Hey Flora, check your Wi-Fi?" becomes "hey flora check your
        // wifi".
        val normalised = text.lowercase(Locale.ROOT)
            .replace("wi-fi", "wifi")
            .replace(Regex("[?!.,]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        // Repeatedly strips leading address words and one trailing " please". "flora please check
        // your wifi please" becomes "check your wifi". Each prefix needs a following space, so a
        // bare "flora" is kept.
        val withoutAddress = normalised
            .replace(Regex("^(?:(?:hey flora|flora|please|can you|could you) )+"), "")
            .removeSuffix(" please")
        // Matching is exact, so extra words fail. The "wi fi" entries cover a spaced spelling,
        // which normalisation does not rewrite.
        return when (withoutAddress) {
            "what are you connected to" ,
            "what network are you connected to",
            "show your network",
            "check your wifi",
            "check your wi fi",
            "check your connection",
            "how is my connection",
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
            "is my home network safe",
            "help secure my home network" -> Command.SECURITY
            else -> null
        }
    }
}
