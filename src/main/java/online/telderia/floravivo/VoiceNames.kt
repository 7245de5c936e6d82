package online.telderia.floravivo

import java.util.HashMap
import java.util.Locale

/**
 * Pretty names for the speech picker. Android hands back internal ids ("en-za-x-lac-local"); pickers read better with a region and a kind instead — "South African woman".
 */
object VoiceNames {
    /**
     * The same voice can come in a network and an on-device flavour; both map to one key.
     */
    fun speakerKey(name: String): String = name.lowercase().removeSuffix("-local").removeSuffix("-network")

    /** Whether [name] looks like a high-definition ("Chirp HD") voice, which the picker lists first. */
    fun looksChirpHd(name: String): Boolean = name.lowercase().let { "chirp" in it || "-hd" in it }

    /** The region word for an ISO country code — "South African", "British", "American". */
    fun region(country: String): String = when (country.uppercase()) {
        "ZA" -> "South African"
        "GB" -> "British"
        "US" -> "American"
        "AU" -> "Australian"
        "IE" -> "Irish"
        "CA" -> "Canadian"
        "NZ" -> "New Zealand"
        "IN" -> "Indian"
        "NG" -> "Nigerian"
        "" -> "English"
        else -> Locale("", country).getDisplayCountry(Locale.ENGLISH).ifBlank { "English" }
    }

    /**
     * A null or unrecognised gender gives the neutral "voice".
     */
    private fun kind(gender: String?): String =
        when (gender) {
            "female" -> "woman"
            "male" -> "man"
            else -> "voice"
        }

    /** Friendly labels for [voices], numbered apart where two share a region and kind. */
    fun label(voices: List<Facts>): List<Pair<String, String>> {
        // Network and on-device flavours collapse to one entry. The first in list order is kept,
        // so its name and network flag are the ones labelled.
        val speakers = voices.distinctBy { speakerKey(it.name) }
        val bases = speakers.map { "${region(it.country)} ${kind(it.gender)}" }
        val totals = bases.groupingBy { it }.eachCount()
        val seen = HashMap<String, Int>()

        return speakers.mapIndexed { index, voice ->
            val base = bases[index]
            // This is the running count for this base: 1 the first time it is seen, 2 the second
            // time.
            val occurrence = seen.merge(base, 1, Int::plus)!!
            // Labels are numbered only when the base is shared. Two "British woman" entries become
            // "British woman 1" and "British woman 2", while a lone one stays unnumbered.
            val label = if ((totals[base] ?: 1) > 1) "$base $occurrence" else base
            voice.name to if (voice.network) "$label · needs internet" else label
        }
    }

    /** @param country ISO country code ("ZA"). */
    data class Facts(val name: String, val country: String, val gender: String?, val network: Boolean)
}
