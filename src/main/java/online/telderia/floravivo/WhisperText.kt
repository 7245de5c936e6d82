package online.telderia.floravivo

/**
 * The inline whisper mode: text is split at whisper markers
 * (`/whisper/`, `[whisper]`, `[/whisper]`, `(whisper)`, `*whisper*`) into
 * plain and whispered segments.
 */
object WhisperText {

    /** One stretch of the text: whether Flora meant it quietly. */
    data class Segment(val text: String, val whisper: Boolean)

    // Toggle markers: `/whisper/`, `[whisper]`, `[/whisper]`.
    private val TOGGLE = Regex("""/\s*whisper\s*/|\[\s*/?\s*whisper\s*\]""", RegexOption.IGNORE_CASE)
    // Open markers: `(whisper)`, `*whisper*`.
    private val OPEN = Regex("""\(\s*whisper\s*\)|\*\s*whisper\s*\*""", RegexOption.IGNORE_CASE)
    // Any whisper marker that found no partner: never voice a dangling signal.
    private val STRAY = Regex("""\[\s*/?\s*whisper\b|(?<![\w/])/\s*whisper\b|\(\s*whisper\b|\*\s*whisper\b""", RegexOption.IGNORE_CASE)
    private val WS = Regex("\\s+")
    // Chat markdown characters scrubbed out of on-screen text.
    private val MARKDOWN = Regex("[*_`#>]")

    /**
     * Markdown removed from the text between whisper markers; the markers
     * themselves are kept as-is.
     */
    fun scrubMarkdownKeepingMarkers(s: String): String {
        if (s.isEmpty()) return ""
        data class Mk(val start: Int, val end: Int)
        val marks = buildList {
            /**
             * The inclusive range end becomes an exclusive end for substring.
             */
            TOGGLE.findAll(s).forEach { add(Mk(it.range.first, it.range.last + 1)) }
            OPEN.findAll(s).forEach { add(Mk(it.range.first, it.range.last + 1)) }
        }.sortedBy { it.start }
        val out = StringBuilder(s.length)
        var pos = 0
        for (w in marks) {
            // Overlaps are rare and harmless: a marker already emitted wins.
            if (w.start < pos) continue
            out.append(MARKDOWN.replace(s.substring(pos, w.start), ""))
            out.append(s.substring(w.start, w.end)) // keep the marker text as-is
            pos = w.end
        }
        out.append(MARKDOWN.replace(s.substring(pos), ""))
        /**
         * Removing markdown can leave runs of spaces, which collapse to one.
         */
        return out.toString().replace(WS, " ").trim()
    }

    /**
     * Split [s] into plain and whispered segments. An open marker always
     * starts a whisper, a toggle marker flips it; stray marker fragments are
     * dropped from the text and neighbouring segments of the same kind merge.
     */
    fun segments(s: String): List<Segment> {
        if (s.isEmpty()) return emptyList()
        data class M(val start: Int, val end: Int, val open: Boolean)
        val marks = buildList {
            TOGGLE.findAll(s).forEach { add(M(it.range.first, it.range.last + 1, open = false)) }
            OPEN.findAll(s).forEach { add(M(it.range.first, it.range.last + 1, open = true)) }
        }.sortedBy { it.start }

        val out = ArrayList<Segment>()
        var pos = 0
        var whisper = false
        fun emit(end: Int, inside: Boolean) {
            if (end <= pos) return
            // Stray fragments become a space rather than nothing, so the words around them do not
            // fuse.
            val t = s.substring(pos, end).replace(STRAY, " ").replace(WS, " ").trim()
            if (t.isEmpty()) return
            val last = out.lastOrNull()
            if (last != null && last.whisper == inside) {
                // Neighbours of the same kind join with a space. "a [whisper][whisper] b" has an
                // empty whisper in between and gives one plain "a b".
                out[out.size - 1] = last.copy(text = "${last.text} $t")
            } else {
                out.add(Segment(t, inside))
            }
        }
        for (m in marks) {
            emit(m.start, whisper)
            // An open marker never ends a whisper, and `[/whisper]` flips like any toggle. "hi
            // (whisper) a (whisper) b /whisper/ c" gives plain "hi", whisper "a b", plain "c".
            whisper = if (m.open || !whisper) true else false
            pos = m.end
        }
        // Text after the last marker keeps the current state, so an unclosed whisper runs to the
        // end.
        emit(s.length, whisper)
        return out
    }

    /** All marker text removed: plain and whispered text joined. */
    fun strip(s: String): String =
        segments(s).joinToString(" ") { it.text }.replace(WS, " ").trim()

    /** Did Flora use the whisper at all. */
    fun hasWhisper(s: String): Boolean = TOGGLE.containsMatchIn(s) || OPEN.containsMatchIn(s)
}
