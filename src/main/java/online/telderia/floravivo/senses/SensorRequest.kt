/*
 * Maps a phrase to an inventory or sample command, which read answers through PhoneSensors.
 */
package online.telderia.floravivo.senses

import android.content.Context
import java.util.Locale

object SensorRequest {
    enum class Command { INVENTORY, SAMPLE }

    fun parse(text: String): Command? {
        // Punctuation becomes spaces, so "Flora, list your sensors?" becomes "flora list your
        // sensors".
        val normalized = text
            .lowercase(Locale.ROOT)
            .replace(Regex("[?!.,]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        // Strips any run of leading wake or polite words and one trailing " please", leaving exact
        // phrases to match; other wordings return null.
        val canonical = normalized
            .replace(Regex("^(?:(?:hey flora|flora|please|can you|could you) )+"), "")
            .removeSuffix(" please")

        return when (canonical) {
            "what sensors do you have",
            "show your sensors",
            "what sensors does this phone have",
            "list phone sensors",
            "list your sensors" -> Command.INVENTORY

            "check this phone's sensors",
            "check your sensors",
            "read phone sensors",
            "read your sensors",
            "read the phone sensors" -> Command.SAMPLE

            else -> null
        }
    }

    /** The spoken line for [command]: the sensor inventory, or a short sample of live readings. */
    suspend fun read(context: Context, command: Command): String = when (command) {
        // Inventory omits readings; sample adds them.
        Command.INVENTORY -> PhoneSensors.inventory(context).summary(false)
        Command.SAMPLE -> PhoneSensors.sample(context).summary(true)
    }
}
