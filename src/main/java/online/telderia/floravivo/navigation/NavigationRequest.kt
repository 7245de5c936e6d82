/*
 * Turns a spoken or typed transcript into one of four navigation commands, or null when the text
 * is rejected. parse drops long input and input with control characters or quotes, then normalizes
 * apostrophes and trailing punctuation. It strips an optional wake phrase and "please", matches
 * fixed phrases, and finally tries a directions-prefix regex. validDestination is applied both to
 * parsed destinations and again in directionsUrl before a Google Maps directions link is built.
 * MAPS_PACKAGE holds the Maps app's package name.
 */
package online.telderia.floravivo.navigation

import java.net.URLEncoder

object NavigationRequest {
    const val MAPS_PACKAGE = "com.google.android.apps.maps"

    sealed interface Command {
        data object InspectMaps : Command
        data class Directions(val destination: String) : Command
        data object TrackTrip : Command
        data object StopTrip : Command
    }

    fun parse(raw: String): Command? {
        // Long input is refused before any regex work; 361 characters or more returns null.
        if (raw.length > 360) return null
        // Character types 15 and 16 are control and format characters.
        if (raw.any { Character.getType(it) in setOf(Character.CONTROL.toInt(), Character.FORMAT.toInt()) }) return null
        val normalized = raw.replace(Regex("""(?<=\p{L})’(?=\p{L})"""), "'")
        if (normalized.any { it in "\"“”‘’;\n\r" }) return null
        // Each removeSuffix strips at most one character, in the order period, exclamation mark,
        // question mark. For example, "take me to the park!?" ends as "take me to the park!",
        // which validDestination later rejects.
        val transcript =
            normalized
                .trim()
                .removeSuffix(".")
                .removeSuffix("!")
                .removeSuffix("?")
        // The wake phrase must contain "flora" followed by commas or spaces, and whitespace runs
        // collapse to one space. For example, "Hey Flora, please  navigate to Oslo" becomes
        // "navigate to Oslo".
        val requested =
            transcript.replace(Regex("^(?:hey |okay |ok )?flora[, ]+", RegexOption.IGNORE_CASE), "")
                .replace(Regex("^please ", RegexOption.IGNORE_CASE), "")
                .replace(Regex("""\s+"""), " ")
        // Comparison is case-insensitive; the comma in "look at maps, i'm going there" must still
        // be present because only the wake-word comma is removed.
        return when (requested.lowercase()) {
            "look at maps",
            "show my maps route",
            "i'm going there",
            "i am going there",
            "look at maps, i'm going there",
            "look at maps, i am going there",
            -> Command.InspectMaps

            "track my maps trip",
            "track this trip",
            "keep this trip on my face",
            -> Command.TrackTrip

            "stop tracking my trip",
            "stop this trip card",
            "clear my trip card",
            -> Command.StopTrip

            else -> {
                // Group 1 captures everything after the prefix; the "going to" form needs the
                // ASCII apostrophe produced earlier.
                val prefix = """^(?:navigate to|give me directions to|get directions to|take me to|i(?:'m| am) going to) (.+)$"""
                val destination = Regex(prefix, RegexOption.IGNORE_CASE)
                    .matchEntire(requested)
                    ?.groupValues
                    ?.get(1)
                    ?.trim()
                    ?: return null
                // Only for the "going to" form, a destination that starts with an activity verb
                // such as "talk" or "visit" is read as a plan rather than a place, so the whole
                // transcript yields null.
                if (Regex("^i(?:'m| am) going to ", RegexOption.IGNORE_CASE)
                        .containsMatchIn(requested) &&
                    Regex(
                        "^(?:talk|tell|ask|explain|try|call|send|discuss|" +
                            "work|watch|look|read|write|meet|visit|shop)\\b",
                        RegexOption.IGNORE_CASE,
                    ).containsMatchIn(destination)
                ) {
                    return null
                }
                if (!validDestination(destination)) return null
                Command.Directions(destination)
            }
        }
    }

    /**
     * Requires 1 to 240 characters with at least one letter or digit and none of the control,
     * format, quote, semicolon, "!" or "?" characters. It also rejects the listed connective or
     * hedging words anywhere, "and/then/to" followed by an action verb, and a leading filler word.
     * For example, "the station and then call home" fails on "and then".
     */
    private fun validDestination(value: String): Boolean =
        value.length in 1..240 &&
            value.any(Char::isLetterOrDigit) &&
            value.all { Character.getType(it) !in setOf(Character.CONTROL.toInt(), Character.FORMAT.toInt()) } &&
            value.none { it in "\"“”‘’;!?" } &&
            !Regex("\\b(?:and then|but|because|if|said|say|remember|tomorrow|maybe|not|never)\\b", RegexOption.IGNORE_CASE)
                .containsMatchIn(value) &&
            !Regex(
                "\\b(?:and|then|to) (?:talk|tell|ask|explain|try|call|send|open|" +
                    "launch|delete|read|write|visit|shop)\\b",
                RegexOption.IGNORE_CASE,
            ).containsMatchIn(value) &&
            !Regex("^(?:be|do|get|have|make|sleep|bed|hell|there|it|somewhere)\\b", RegexOption.IGNORE_CASE)
                .containsMatchIn(value)

    /**
     * Returns null when validDestination refuses the text or when the finished URL exceeds 2,048
     * characters.
     */
    fun directionsUrl(destination: String): String? {
        if (!validDestination(destination)) return null
        // URLEncoder encodes spaces as "+". A literal plus in the input was already encoded as
        // %2B, so the replacement affects only spaces, e.g. "Main St" becomes "Main%20St".
        val encoded = URLEncoder.encode(destination, "UTF-8").replace("+", "%20")
        val url =
            "https://www.google.com/maps/dir/?api=1&destination=$encoded&dir_action=navigate"
        return url.takeIf { it.length <= 2_048 }
    }
}
