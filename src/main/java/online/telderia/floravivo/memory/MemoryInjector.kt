package online.telderia.floravivo.memory

/**
 * Smart per-turn memory injection.
 *
 * Instead of dumping the whole memory store on every turn, we select the
 * top-k most RELEVANT facts to the current user message and inject ONLY
 * those — keeping the prompt compact and on-topic.
 *
 * Ranking: relevance first, importance as tie-breaker. Relevance is
 * lightweight keyword/bag-of-words overlap, which is deterministic.
 *
 * The injector emits ONE compact memory block bounded by MAX_BLOCK_CHARS.
 * `buildBlock` only adds whole facts, never a fact cut mid-way.
 *
 * All functions here are pure.
 */
object MemoryInjector {

    /** A fact candidate with an optional importance weight (higher = more durable). */
    data class Item(val text: String, val importance: Int = 1)

    /** Hard ceiling on the injected block to fit a small local model's context. */
    const val MAX_BLOCK_CHARS = 700
    /** Default cap on injected facts per turn (quality over quantity). */
    const val MAX_FACTS = 5

    /** Header so the model knows to use, not echo, the remembered facts. */
    const val HEADER =
        "Here is what you remember about this user (from things they taught you, stored privately on their phone). " +
        "Use it naturally when relevant; do not read it back as a list:"

    /**
     * Small English stopword list so common glue words ("what", "is", "my",
     * "where") don't pollute the score. Short on purpose — recall, not NLP.
     */
    private val STOP = setOf(
        "the", "a", "an", "is", "are", "was", "were", "my", "your", "you", "i", "me",
        "of", "to", "in", "on", "at", "and", "or", "it", "that", "this", "what", "whats",
        "where", "wheres", "who", "whos", "how", "do", "does", "did", "can", "could",
        "would", "s", "for", "with", "about", "tell", "remind", "again", "please",
        "name", "called"
    )

    internal fun isStopword(word: String): Boolean = word in STOP

    /**
     * Apostrophes split words, so "what's" becomes "what" and "s", and both are dropped.
     */
    fun tokens(text: String): List<String> =
        text.lowercase()
            .split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.length >= 2 && it !in STOP }

    /**
     * Crude English singularize: strip a trailing "s" so a query "pyramids"
     * matches a fact "pyramid". Keeps "-ss" words ("class") intact.
     */
    fun stem(t: String): String =
        if (t.length >= 4 && t.endsWith("s") && !t.endsWith("ss")) t.dropLast(1) else t

    /**
     * Score = (# query tokens present in fact) × 10 + clamped importance.
     * Returns 0 if nothing overlaps (such facts are excluded entirely).
     */
    fun rank(query: String, factText: String, importance: Int = 1): Int {
        // Building a set means a word repeated in the query counts once.
        val qs = tokens(query).map { stem(it) }.toSet()
        // A query made only of stopwords or single characters scores every fact 0, so nothing is
        // injected.
        if (qs.isEmpty()) return 0
        val fs = tokens(factText).map { stem(it) }.toSet()
        val overlap = qs.count { it in fs }
        if (overlap == 0) return 0
        // Importance is clamped to 0..9 so it only breaks ties and never outweighs one extra
        // matching token. For example, 2 overlaps with importance 15 scores 29, below 3 overlaps
        // with importance 0 at 30.
        return overlap * 10 + importance.coerceIn(0, 9)
    }

    /**
     * Select the top-k most relevant facts for a user turn.
     * Excludes zero-overlap facts (recall over noise — a small model should
     * never get off-topic facts). Returns at most [k].
     */
    fun selectTopK(query: String, candidates: List<Item>, k: Int = MAX_FACTS): List<Item> {
        // This guard is needed because take() throws on a negative count.
        if (k <= 0) return emptyList()
        return candidates
            .map { it to rank(query, it.text, it.importance) }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(k)
            .map { it.first }
    }

    /**
     * Build the compact memory block for the chosen facts, hard-capped to
     * MAX_BLOCK_CHARS. Per-fact text is clipped, and facts that would push
     * the block over the cap are skipped whole.
     */
    fun buildBlock(facts: List<Item>): String {
        if (facts.isEmpty()) return ""
        val sb = StringBuilder(HEADER)
        // The header counts toward MAX_BLOCK_CHARS, so facts share what remains of the 700.
        var used = sb.length
        var added = 0
        for (f in facts) {
            val line = "\n- " + MemoryRanker.fit(f.text, MemoryRanker.MAX_FACT_CHARS)
            // A length of 3 is just the "\n- " prefix, meaning the fitted text came back empty.
            if (line.length == 3) continue // skip empty
            // This uses continue rather than break, so a shorter fact later in the list can still
            // fit after a long one is skipped.
            if (used + line.length > MAX_BLOCK_CHARS) continue
            sb.append(line)
            used += line.length
            added++
        }
        // A header with no facts is never returned.
        return if (added == 0) "" else sb.toString()
    }

    /**
     * Convenience: rank → top-k → build the injection block for the prompt.
     */
    fun blockFor(query: String, candidates: List<Item>, k: Int = MAX_FACTS): String =
        buildBlock(selectTopK(query, candidates, k))
}
