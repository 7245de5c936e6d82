package online.telderia.floravivo.pantry

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Recognition of PANTRY requests (add / remove / query / list) in a dictated
 * or typed command. Anything else is null and flows on to the assistant.
 */
object PantryIntent {

    enum class Kind { ADD, REMOVE, QUERY, LIST }

    /** [item] is the entry phrase for ADD/REMOVE, the asked-about thing
     *  for QUERY; it is blank for LIST and never blank otherwise. */
    data class Request(val kind: Kind, val item: String)

    private const val ITEM = ""
    private const val PANTRY_WORD = "(?:pantry|cupboards?)"

    // Optional polite lead-in: "please", "can/could/would/will you [please]",
    // "i'd like [you] to", "i want [you] to".
    private const val POLITE_LEAD =
        "(?:please\\s+|(?:can|could|would|will)\\s+you\\s+" +
            "(?:please\\s+)?|i'?d\\s+like\\s+(?:you\\s+)?to\\s+|" +
            "i\\s+want\\s+(?:you\\s+)?to\\s+)?"

    // Optional polite tail: " for me", then ", please", then ", thanks" /
    // ", thank you".
    private const val POLITE_TAIL =
        "(?:\\s+for\\s+me)?(?:,?\\s+please)?(?:,?\\s+(?:thanks|thank\\s+you))?"

    private const val ADDRESS = ""

    private const val END = ""

    // Optional "hey/ok/okay flora" address, polite lead-in, the command, the
    // item, the pantry context and the polite tail; the whole utterance must
    // match. IGNORE_CASE also accepts a capitalised "Pantry".
    private val ADD = Regex("(?:(?:hey\\s+|ok(?:ay)?\\s+)?flora[,:]?\\s+)?" + POLITE_LEAD +
        "(?:add|put|log|store|stock)\\s+(?:some\\s+)?" +
        "([^\"\u201C\u201D\u201E\u00AB\u00BB]+?)\\s+(?:in|into|to|on)\\s+" +
        "(?:the\\s+|my\\s+)?" + PANTRY_WORD + POLITE_TAIL + "\\s*[.!?]*",
        RegexOption.IGNORE_CASE)

    private val REMOVE = Regex("(?:(?:hey\\s+|ok(?:ay)?\\s+)?flora[,:]?\\s+)?" + POLITE_LEAD +
        "(?:remove|delete|take|clear)\\s+(?:the\\s+)?" +
        "([^\"\u201C\u201D\u201E\u00AB\u00BB]+?)" +
        "\\s+(?:from|out\\s+of)\\s+(?:the\\s+|my\\s+)?" + PANTRY_WORD + POLITE_TAIL + "\\s*[.!?]*",
        RegexOption.IGNORE_CASE)

    // Unanchored: a query opener, the asked-about item, then the pantry
    // context.
    private val QUERY = Regex(
        "\\b(?:do\\s+(?:i|we)\\s+have|have\\s+i\\s+got|got\\s+any|" +
            "is\\s+there|are\\s+there|any)\\b" +
            "\\s+(.+?)\\s+in\\s+(?:the\\s+|my\\s+)?" + PANTRY_WORD,
        RegexOption.IGNORE_CASE)

    /** Asking ABOUT the pantry as a whole ("what's in my pantry?"). */
    private val LIST = Regex(
        "(?:what(?:'?s| is| are)?\\s+in|show(?:\\s+me)?|list|check|look\\s+in)" +
            "\\s+(?:the\\s+|my\\s+)?" + PANTRY_WORD,
        RegexOption.IGNORE_CASE)

    private val WHITESPACE = Regex("\\s+")

    fun parse(said: String): Request? {
        val input = said.trim().replace(WHITESPACE, " ")
        if (input.isEmpty()) return null

        ADD.matchEntire(input)?.let { m ->
            val entry = m.groupValues.getOrNull(1)?.trim().orEmpty()
            if (entry.isNotEmpty()) return Request(Kind.ADD, entry)
        }
        REMOVE.matchEntire(input)?.let { m ->
            val entry = m.groupValues.getOrNull(1)?.trim().orEmpty()
            if (entry.isNotEmpty()) return Request(Kind.REMOVE, entry)
        }
        QUERY.find(input)?.let { m ->
            val item = m.groupValues.getOrNull(1)?.trim().orEmpty()
            if (item.isNotEmpty()) {
                return Request(Kind.QUERY, item)
            }
        }
        if (LIST.containsMatchIn(input)) return Request(Kind.LIST, "")
        return null
    }
}
