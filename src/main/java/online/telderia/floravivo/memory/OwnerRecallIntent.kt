/*
 * Trims, lowercases and straightens curly apostrophes, then tries SavedMemoryIntent on that text
 * and on a copy without shared or saved after a possessive, so "our shared notes" is also tried as
 * "our notes".
 */
package online.telderia.floravivo.memory

import java.util.Locale
import kotlin.text.Regex

/** Detects an owner's direct request for the stored-note list. */
object OwnerRecallIntent {
    fun matches(text: String): Boolean {
        val normalized = text.trim().lowercase(Locale.ROOT)
            .replace('\u2019', '\'')
        val withSharedPossessive = normalized.replace(
            Regex("\\b(our|your|my|the) (?:shared|saved) (memories|memory|notes)\\b"),
            "$1 $2",
        )
        return SavedMemoryIntent.matches(normalized) ||
            SavedMemoryIntent.matches(withSharedPossessive)
    }
}
