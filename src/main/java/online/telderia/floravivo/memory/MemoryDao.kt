/*
 * Room data access for the facts, people and episodes tables. Every fact query shown skips rows
 * whose deleted flag is set, while clear, forget and deleteKindExcept remove rows outright.
 * recallFts joins a raw FTS cursor query to the FtsRecall helpers to rank candidates, then reloads
 * the live facts by id in that rank order. Episodes are added with insertEpisode, and
 * pruneEpisodes and dedupeEpisodes keep the table bounded.
 */
package online.telderia.floravivo.memory

import android.database.Cursor
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Update
import androidx.sqlite.db.SupportSQLiteQuery

@Dao
interface MemoryDao {
    @Insert suspend fun insert(fact: Fact)
    @Update suspend fun update(fact: Fact)
    @Delete suspend fun delete(fact: Fact)
    @Query("DELETE FROM facts") suspend fun clear()
    @Query("SELECT * FROM facts WHERE deleted=0 ORDER BY createdAt DESC") suspend fun all(): List<Fact>
    @Query("SELECT COUNT(*) FROM facts WHERE deleted=0") suspend fun count(): Int
    @Query("SELECT * FROM facts WHERE id=:id AND deleted=0") suspend fun byId(id: String): Fact?

    // Telt een hit zonder createdAt te bumpen.
    @Query("UPDATE facts SET useCount = useCount + 1, lastUsedAt = :at WHERE id IN (:ids)")
    suspend fun touch(ids: List<String>, at: Long)

    @Query("SELECT * FROM facts WHERE kind = 'core' AND deleted = 0 ORDER BY importance DESC, lastUsedAt DESC LIMIT :limit")
    suspend fun core(limit: Int): List<Fact>

    @Query("SELECT * FROM facts WHERE deleted=0 ORDER BY createdAt DESC LIMIT :limit")
    suspend fun recent(limit: Int): List<Fact>

    // Levende feiten voor de opgegeven ids (volgorde niet gegarandeerd).
    @Query("SELECT * FROM facts WHERE id IN (:ids) AND deleted=0")
    suspend fun liveByIds(ids: List<String>): List<Fact>

    // Feiten van één persoon.
    @Query("SELECT * FROM facts WHERE deleted=0 AND person = :person COLLATE NOCASE ORDER BY createdAt DESC LIMIT :limit")
    suspend fun byPerson(person: String, limit: Int): List<Fact>

    // Ruwe FTS-kandidatenquery; de aanroeper sluit de cursor.
    @RawQuery
    fun rankedCandidates(query: SupportSQLiteQuery): Cursor

    // FTS-recall: kandidaten in rangvolgorde selecteren, daarna de levende feiten in diezelfde volgorde
    // hydrateren. Een intussen verwijderd feit valt stilletjes weg.
    suspend fun recallFts(groups: List<String>, limit: Int): List<Fact> {
        // Groups that FtsRecall.usable rejects are dropped first. If none are left, or the limit
        // is zero or less, no query runs.
        val usable = FtsRecall.usable(groups)
        if (usable.isEmpty() || limit <= 0) return emptyList()
        // use closes the cursor even if select throws, as rankedCandidates requires of its caller.
        // Stems are built per usable group, in the same order the groups were passed to query.
        val hits = rankedCandidates(FtsRecall.query(usable)).use { cursor ->
            FtsRecall.select(FtsRecall.rows(cursor), usable.map { FtsRecall.stemsOf(it) }, limit)
        }
        if (hits.isEmpty()) return emptyList()
        // liveByIds returns rows in no set order, so they are keyed by id and mapped back over
        // hits. For example, hits [b, a, c] where a was deleted after the FTS query give [b, c].
        val byId = liveByIds(hits.map { it.id }).associateBy { it.id }
        return hits.mapNotNull { byId[it.id] }
    }

    /**
     * This removes the row whatever its deleted flag is. It does not do a soft delete.
     */
    @Query("DELETE FROM facts WHERE id=:id") suspend fun forget(id: String)

    // Vindt een levend feit met dezelfde sleutel en hetzelfde subject.
    @Query("SELECT * FROM facts WHERE deleted=0 AND kind != 'core' AND normalizedKey = :key AND person = :person LIMIT 1")
    suspend fun findSimilar(key: String, person: String): Fact?

    @Query("DELETE FROM facts WHERE kind = :kind AND id != :keep")
    suspend fun deleteKindExcept(kind: String, keep: String)

    // Werkt een feit alleen bij zolang het nog leeft; geeft het aantal geraakte rijen terug.
    @Query("UPDATE facts SET text=:text, normalizedKey=:key, kind=:kind, importance=:importance, person=:person, updatedAt=:at WHERE id=:id AND deleted=0")
    suspend fun updateIfLive(id: String, text: String, key: String, kind: String, importance: Int, person: String, at: Long): Int

    /**
     * REPLACE overwrites a stored person that conflicts on a unique key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPerson(p: Person)
    @Query("SELECT * FROM people WHERE key = :key")
    suspend fun person(key: String): Person?
    @Query("SELECT * FROM people ORDER BY lastSeen DESC")
    suspend fun people(): List<Person>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEpisode(e: Episode): Long

    /**
     * Counts episodes that match all five fields exactly. A result above zero means an identical
     * episode is already stored.
     */
    @Query("SELECT COUNT(*) FROM episodes WHERE at = :at AND person = :person AND source = :source AND userText = :userText AND replyText = :replyText")
    suspend fun episodeMatches(at: Long, userText: String, replyText: String, person: String, source: String): Int

    /**
     * Keeps the newest keep episodes by at. A keep of 0 empties the subquery, so every episode is
     * deleted. Among ties in at, which rows survive is not defined.
     */
    @Query("DELETE FROM episodes WHERE id NOT IN (SELECT id FROM episodes ORDER BY at DESC LIMIT :keep)")
    suspend fun pruneEpisodes(keep: Int)

    @Query("SELECT COUNT(*) FROM episodes")
    suspend fun episodeCount(): Int

    // Verwijdert dubbele episodes; per groep blijft de laagste id staan.
    @Query("DELETE FROM episodes WHERE id IN (SELECT id FROM (SELECT id, ROW_NUMBER() OVER " +
        "(PARTITION BY person, source, userText, replyText, at ORDER BY id) AS rn FROM episodes) WHERE rn > 1)")
    /**
     * Returns the number of rows deleted. For example, identical episodes with ids 4, 7 and 9 lose
     * 7 and 9.
     */
    suspend fun dedupeEpisodes(): Int

    /**
     * Returns at most one episode: the latest at or before at, with ties going to the highest id.
     * The list is empty when no episode qualifies.
     */
    @Query("SELECT * FROM episodes WHERE at <= :at ORDER BY at DESC, id DESC LIMIT 1")
    suspend fun episodesAt(at: Long): List<Episode>

    /**
     * The since bound is inclusive, and results run oldest first, which is the reverse of
     * recentEpisodes.
     */
    @Query("SELECT * FROM episodes WHERE at >= :since ORDER BY at ASC, id ASC")
    suspend fun episodesSince(since: Long): List<Episode>

    @Query("SELECT * FROM episodes ORDER BY at DESC, id DESC LIMIT :limit")
    suspend fun recentEpisodes(limit: Int): List<Episode>

    @Query("DELETE FROM episodes")
    suspend fun clearEpisodes()

    @Query("DELETE FROM people") suspend fun clearPeople()
}
