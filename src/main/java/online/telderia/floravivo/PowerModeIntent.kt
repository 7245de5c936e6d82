package online.telderia.floravivo

import java.util.Locale
import kotlin.text.Regex

/**
 * Recognises the voice / text commands that switch Flora's power modes.
 *
 * Only whole-line commands match: an optional "Flora" vocative and polite
 * wrappers, an explicit verb from a fixed list, then the mode name with
 * nothing but "power", "mode" or "please" after it. A message that buries a
 * mode token in a longer sentence is not a command and returns null.
 *
 * "Chill in the background" is an alias for LOW; "go background" is not
 * accepted.
 */
object PowerModeIntent {
    // Each command may open with an optional "Flora" vocative and optional
    // polite wrappers ("please", "can you", and combinations).
    private val prefix =
        """(?:(?:hey\s+)?flora\s+)?""" +                    // optional "Flora" vocative (wake word)
            """(?:please\s+)?""" +                          // leading "please"
            """(?:(?:can|could|would)\s+you\s+)?""" +       // optional "can/could/would you"
            """(?:please\s+)?"""                            // trailing "please" before the verb

    /** Explicit verb followed by the mode name; group 1 is the mode. */
    private val mode = Regex(
        "^" + prefix +
            """(?:""" +
            """set\s+(?:your\s+)?(?:power\s+)?mode\s+to""" +   // set [your] (power) mode to
            """|switch\s+to""" +
            """|go(?:\s+to)?""" +                              // "go" + token only - never "go background"
            """|use""" +
            """)\s+(full|medium|low|off)""" +
            """(?:\s+power)?(?:\s+mode)?""" +                  // optional "power" / "mode" after the mode word
            """(?:\s+please)?$""",                             // trailing "please" after a spoken command
    )

    /** Alias for LOW. */
    private val chill = Regex(
        "^" + prefix +
            """(?:chill|relax)\s+in\s+the\s+background""" +
            """(?:\s+(?:for\s+now|please))?$""",
    )

    /** The parsed mode, or null if `text` is not a Flora power-mode command. */
    fun parse(text: String): PowerMode? {
        // Punctuation becomes spaces, then the string is trimmed and runs of whitespace are
        // collapsed, so "Flora, go low!" becomes "flora go low". Without the trim, the space left
        // by "!" would fail the anchored patterns. Locale.US keeps lowercasing independent of the
        // device locale.
        val s = text.lowercase(Locale.US)
            .replace(Regex("""[.,!?;:]"""), " ")
            .trim()
            .replace(Regex("""\s+"""), " ")
        // The alias is tried first and always yields LOW. It never reaches the verb pattern.
        if (chill.matches(s)) return PowerMode.LOW
        // Group 1 is only ever full, medium, low or off. Uppercasing it gives the enum-name form
        // that PowerModeStore writes and fromStored reads.
        return mode.matchEntire(s)?.let { PowerMode.fromStored(it.groupValues[1].uppercase(Locale.US)) }
    }
}
