package online.telderia.floravivo.memory

import kotlin.math.min

/**
 * Picks which memories to surface for a turn, and builds the system block.
 * Pure — no Android.
 */
object MemoryRanker {

    /** A memory as the ranker needs to see it. */
    data class Candidate(
        val id: String,
        val text: String,
        val person: String,
        val importance: Int,
        val updatedAt: Long, // epoch millis
        val useCount: Int,
        val kind: String = "",
    )

    /** The assembled block plus exactly which memories it contains. */
    data class Block(val text: String, val shown: List<Candidate>)

    /**
     * Up to [max] candidates relevant to the question:
     *  - importance 4-5 durable facts rank above everything;
     *  - any other memory enters the pick only if it shares a stem with the
     *    query, its person is named in the query, or it belongs to the
     *    detected speaker;
     * everything else stays out entirely.
     */
    fun pick(query: String, speaker: String?, candidates: List<Candidate>, now: Long, max: Int = MAX_PICK): List<Candidate> {
        if (candidates.isEmpty()) return emptyList()
        val qStems = MemoryInjector.tokens(query).map(MemoryInjector::stem).toSet()
        val scored = candidates.distinctBy { it.id }.map { c ->
            val cStems = MemoryInjector.tokens(c.text).map(MemoryInjector::stem).toSet()
            val overlap = qStems.count { it in cStems }
            val speakerMatch = !speaker.isNullOrBlank() && c.person.equals(speaker, true)
            val mentioned = c.person.isNotBlank() && MemoryInjector.tokens(query).any { it.equals(c.person, true) }
            // Future timestamps count as age 0. Integer division rounds down to whole days, so
            // anything under 24 hours old is "today".
            val ageDays = (now - c.updatedAt).coerceAtLeast(0) / DAY_MS
            // Recency halves every 14 days of age: 0 days gives 1.0, 14 gives 0.5, 42 gives 0.25.
            val recency = 1.0 / (1.0 + ageDays / 14.0)
            // Example: two shared stems, importance 3, fresh, never used gives 6 + 2.4 + 1.5 =
            // 9.9.
            val score = overlap * 3.0 +
                (if (speakerMatch) 2.5 else 0.0) +
                (if (mentioned) 3.0 else 0.0) +
                c.importance * 0.8 +
                recency * 1.5 +
                min(c.useCount, 10) * 0.1
            val relevant = overlap > 0 || speakerMatch || mentioned
            Triple(c, score, relevant)
        }
        /**
         * Importance 4-5 memories are taken whether or not they are relevant, and always sort
         * ahead of the rest.
         */
        val key = scored.filter { it.first.importance >= 4 }.sortedByDescending { it.second }.map { it.first }
        val rest = scored.filter { it.first.importance < 4 && it.third }.sortedByDescending { it.second }.map { it.first }
        return (key + rest).distinctBy { it.id }.take(max)
    }

    /**
     * Build the system block from picked candidates under [MAX_BLOCK_CHARS],
     * never exceeding the budget. Memory text is whitespace-collapsed and
     * length-capped. Returns the memories that actually fit.
     */
    fun build(picked: List<Candidate>, speaker: String?): Block {
        if (picked.isEmpty()) return Block("", emptyList())
        val sb = StringBuilder("What you remember (long-term memory on this phone")
        val who = fit(speaker.orEmpty(), MAX_LABEL_CHARS)
        if (who.isNotEmpty()) sb.append("; you are talking to ").append(who)
        sb.append("):\n")
        val shown = mutableListOf<Candidate>()
        for (c in picked) {
            val text = fit(c.text, MAX_FACT_CHARS)
            if (text.isEmpty()) continue
            val about = fit(c.person, MAX_LABEL_CHARS)
            val line = (if (about.isEmpty()) "- " else "- [$about] ") + text + "\n"
            // The footer's length is reserved up front, so appending it afterwards stays within
            // MAX_BLOCK_CHARS.
            if (sb.length + line.length + FOOTER.length <= MAX_BLOCK_CHARS) {
                sb.append(line)
                shown += c
            }
            // no break: a long fact must not starve every shorter one behind it
        }
        // If nothing fit, return no block rather than a header with no facts under it.
        if (shown.isEmpty()) return Block("", emptyList())
        sb.append(FOOTER)
        return Block(sb.toString(), shown)
    }

    fun block(picked: List<Candidate>, speaker: String?): String = build(picked, speaker).text

    internal fun fit(text: String, max: Int): String {
        val t = text.replace(WS, " ").trim()
        if (t.length <= max) return t
        // Overlong text at max 0 or 1 becomes empty instead of a bare ellipsis.
        if (max <= 1) return ""
        // Cut at most at max-1 to leave room for the ellipsis. Prefer the last space unless it
        // sits before the halfway mark. Example: "hello wonderful world" with max 10 cuts at 5 and
        // gives "hello…".
        val cut = (max - 1).let {
            val sp = t.lastIndexOf(' ', it)
            if (sp >= max / 2) sp else it
        }.let { cut -> if (cut > 0 && t[cut - 1].isHighSurrogate()) cut - 1 else cut } // never split a surrogate pair
        return t.substring(0, cut).trimEnd() + "\u2026"
    }

    private val WS = Regex("\\s+")
    private const val DAY_MS = 24L * 60 * 60 * 1000
    const val MAX_PICK = 8
    const val MAX_BLOCK_CHARS = 1500
    const val MAX_FACT_CHARS = 300
    const val MAX_LABEL_CHARS = 40
    private const val FOOTER =
        "Use these naturally when relevant. Do not list them unprompted."
}
