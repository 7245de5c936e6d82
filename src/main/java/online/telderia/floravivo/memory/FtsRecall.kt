package online.telderia.floravivo.memory

import android.database.Cursor
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import java.util.PriorityQueue
import java.util.concurrent.atomic.AtomicInteger

/**
 * Ranked memory recall over the facts FTS index.
 *
 * A query is split into OR groups of prefix terms; facts are ranked by how many
 * groups they match, then by importance, recency and id.
 */
internal object FtsRecall {

    /** How many times [query] has built a ranked query. */
    internal val rankedQueryRuns = AtomicInteger()

    const val MAX_GROUPS = 8
    // Upper bound on rows the ranked query returns.
    const val MAX_SCAN = 10000

    /** Called by [select] with the running count of rows read so far. */
    @Volatile
    internal var onRowRead: ((Int) -> Unit)? = null

    /**
     * Blank groups are dropped before the cap, so up to MAX_GROUPS non-blank groups survive.
     */
    internal fun usable(groups: List<String>): List<String> =
        groups.filter { it.isNotBlank() }.take(MAX_GROUPS)

    /**
     * Ranked raw query: per-group hit count over the matches, breadth first.
     *
     * Each usable group becomes one `MATCH ?` sub-select; a fact's hit count is
     * the number of groups it matched. The row cap [MAX_SCAN] is bound last.
     */
    fun query(groups: List<String>): SupportSQLiteQuery {
        val use = usable(groups)
        // Throws IllegalArgumentException when every group is blank; an empty union would not be
        // valid SQL.
        require(use.isNotEmpty()) { "no match groups" }
        rankedQueryRuns.incrementAndGet()
        // UNION ALL keeps one row per matching group; a plain UNION would merge them and every
        // hits count would be 1.
        val union = use.joinToString(" UNION ALL ") {
            "SELECT rowid AS r FROM facts_fts WHERE facts_fts MATCH ?"
        }
        val sql = "SELECT f.id, f.text, f.importance, f.updatedAt, m.hits FROM facts f " +
            "JOIN (SELECT r, COUNT(*) AS hits FROM ($union) GROUP BY r) m ON m.r = f.rowid " +
            // Rank before the cap.
            "WHERE f.deleted = 0 ORDER BY m.hits DESC, f.importance DESC, f.updatedAt DESC, f.id LIMIT ?"
        // Bind order must follow the placeholders: one group per MATCH ? in sequence, then
        // MAX_SCAN for the trailing LIMIT ?.
        return SimpleSQLiteQuery(sql, (use + MAX_SCAN).toTypedArray())
    }

    /** Lazily reads the columns of [query]'s result as [Row]s. */
    internal fun rows(c: Cursor): Iterator<Row> = iterator {
        while (c.moveToNext()) {
            yield(Row(c.getString(0), c.getString(1), c.getInt(2), c.getLong(3), c.getInt(4)))
        }
    }

    /** One scanned match row, as read from the cursor. */
    internal class Row(
        val id: String,
        val text: String,
        val importance: Int,
        val updatedAt: Long,
        /** Prefix-match group hits from the FTS query; an upper bound on the exact hit count. */
        val prefixHits: Int,
    )

    /** One heap entry: a row with at least one exact group hit. */
    internal class Hit(val id: String, val exact: Int, val importance: Int, val updatedAt: Long)

    /** Most exact hits first, then importance, then most recent, then id. */
    private val BEST_FIRST: Comparator<Hit> = compareByDescending<Hit> { it.exact }
        .thenByDescending { it.importance }
        .thenByDescending { it.updatedAt }
        .thenBy { it.id }

    /**
     * Keeps the best [limit] hits from [rows], scoring each row by its exact
     * group matches.
     *
     * Rows arrive ordered by [Row.prefixHits] descending, and that count bounds
     * the exact hits from above, so the scan stops once the heap is full and no
     * later row can beat its weakest entry.
     */
    internal fun select(rows: Iterator<Row>, stems: List<Set<String>>, limit: Int): List<Hit> {
        // Returns before reading any row, so onRowRead never fires.
        if (limit <= 0) return emptyList()
        // Reversed order puts the weakest kept hit at the head, so peek and poll reach the entry
        // to evict; capacity limit + 1 covers the brief add.
        val heap = PriorityQueue<Hit>(limit + 1, BEST_FIRST.reversed())
        var read = 0
        while (rows.hasNext()) {
            val row = rows.next()
            read += 1
            // Fires before the stop check, so the count includes the row that ends the scan.
            onRowRead?.invoke(read)
            if (heap.size == limit) {
                val weakest = heap.peek()!!.exact
                // The prefix bound only descends from here; a weakest entry that
                // already matches every group cannot be beaten either.
                if (row.prefixHits < weakest || weakest == stems.size) break
            }
            val exact = exactHits(row.text, stems)
            if (exact == 0) continue // prefix-only match
            val hit = Hit(row.id, exact, row.importance, row.updatedAt)
            if (heap.size < limit) {
                heap.add(hit)
            } else if (BEST_FIRST.compare(hit, heap.peek()!!) < 0) {
                heap.poll()
                heap.add(hit)
            }
        }
        // PriorityQueue iteration order is unspecified, so the result is sorted explicitly.
        return heap.sortedWith(BEST_FIRST)
    }

    /** A group's alternatives reduced to stems. */
    internal fun stemsOf(group: String): Set<String> =
        group.split(" OR ")
            .map { MemoryInjector.stem(it.trim().removeSuffix("*").lowercase()) }
            .filter { it.isNotEmpty() }
            .toSet()

    /**
     * Number of groups with at least one stem among the stems of the fact's own
     * tokens; exact matches only, no prefix matching.
     */
    internal fun exactHits(factText: String, groupStems: List<Set<String>>): Int {
        val seen = MemoryInjector.tokens(factText).map { MemoryInjector.stem(it) }.toSet()
        // An empty stem set never counts as a hit.
        return groupStems.count { group -> group.isNotEmpty() && group.any { it in seen } }
    }

    /**
     * Builds one OR group per stem of the first [MAX_GROUPS] distinct query
     * tokens: each token as a prefix term, plus its stem as a prefix term when
     * the stem differs from the token.
     */
    fun groups(query: String): List<String> {
        val buckets = LinkedHashMap<String, LinkedHashSet<String>>()
        // Words sharing a stem fall into one bucket, so there may be fewer groups than words.
        for (word in MemoryInjector.tokens(query).distinct().take(MAX_GROUPS)) {
            val stem = MemoryInjector.stem(word)
            val members = buckets.getOrPut(stem) { linkedSetOf() }
            members += "$word*"
            if (stem != word) members += "$stem*"
        }
        return buckets.values.map { group -> group.joinToString(" OR ") }
    }
}
