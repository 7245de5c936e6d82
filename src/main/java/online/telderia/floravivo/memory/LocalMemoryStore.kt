package online.telderia.floravivo.memory

import android.content.Context
import androidx.room.Room
import androidx.room.withTransaction
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import online.telderia.floravivo.Clocks
import org.json.JSONArray
import org.json.JSONObject

/**
 * Flora's long-term memory on this phone: facts, episodes and people in [FloraMemoryDb].
 *
 * Every explicit change (remember, forget, clear, import, owner name) and every applied
 * learning batch moves the learning generation on, so a learning pass that began before it
 * stands down ([applyOpsIfCurrent] returns null).
 */
class LocalMemoryStore private constructor(private val app: Context) {

    private val db: FloraMemoryDb = Room.databaseBuilder(app, FloraMemoryDb::class.java, DB_NAME)
        .addMigrations(FloraMemoryDb.MIGRATION_1_2)
        .build()
    val dao: MemoryDao = db.memoryDao()
    private val generation = AtomicLong(0)
    private val writes = Mutex()

    /** When a backup restores a fact, the times it carried. */
    data class RestoredTimes(val createdAt: Long, val updatedAt: Long)

    enum class IdentityRestore { NEW, KNOWN }

    data class ImportResult(val added: Int, val merged: Int, val skipped: Int, val identity: IdentityRestore?) {
        fun statusLine(): String =
            "Restored $added new ${if (added == 1) "memory" else "memories"}" +
                (if (merged > 0) ", $merged already known" else "") +
                (if (skipped > 0) ", $skipped skipped" else "") +
                (if (identity == IdentityRestore.NEW) ", and your name" else "") + "."
    }

    sealed class TeachResult {
        data class Saved(val text: String) : TeachResult()
        object RefusedSecret : TeachResult()
        object NotTaught : TeachResult()
    }

    /** A learning batch failed part-way; none of it was kept. */
    class MemoryBatchFailed(cause: Throwable) : Exception("The memory batch could not be saved.", cause)

    fun now(): Long = Clocks.wall()
    internal suspend fun beforeDedupWrite() = online.telderia.floravivo.memory.beforeDedupWrite()

    fun learningGeneration(): Long = generation.get()
    fun invalidatePendingLearning() { generation.incrementAndGet() }

    suspend fun count(): Int = dao.count()
    suspend fun all(): List<Fact> = dao.all()
    suspend fun people(): List<Person> = dao.people()
    suspend fun episodesSince(since: Long): List<Episode> = dao.episodesSince(since)

    /** Every live fact the nightly reflection may tidy; the owner's name is not the model's to touch. */
    suspend fun factsForReview(): List<MemoryExtractor.Known> =
        dao.all().filter { it.kind != OWNER_KIND }.map { it.known() }

    /** The stored facts that bear on a turn: its word matches and the speaker's own facts. */
    suspend fun relatedForExtraction(userText: String, speaker: String?): List<MemoryExtractor.Known> =
        withContext(Dispatchers.IO) {
            val hits = dao.recallFts(FtsRecall.groups(userText), MemoryExtractor.MAX_SHOWN)
            val theirs = if (speaker.isNullOrBlank()) emptyList() else dao.byPerson(speaker.trim(), MemoryExtractor.MAX_SHOWN)
            (hits + theirs).distinctBy { it.id }.filter { it.kind != OWNER_KIND }.map { it.known() }
        }

    /** The prompt's recall block for [query]: the relevant memories that fit, marked as used. */
    suspend fun recallBlock(query: String, speaker: String? = null): String = withContext(Dispatchers.IO) {
        val hits = dao.recallFts(FtsRecall.groups(query), MemoryRanker.MAX_PICK * 4)
        val theirs = if (speaker.isNullOrBlank()) emptyList() else dao.byPerson(speaker.trim(), MemoryRanker.MAX_PICK)
        val key = dao.all().filter { it.importance >= 4 }
        val candidates = (hits + theirs + dao.core(MemoryRanker.MAX_PICK) + key).map {
            MemoryRanker.Candidate(
                it.id, if (it.kind == OWNER_KIND) "The owner's name is ${it.text}." else it.text,
                it.person, it.importance, it.updatedAt, it.useCount, it.kind,
            )
        }
        val block = MemoryRanker.build(MemoryRanker.pick(query, speaker, candidates, now()), speaker)
        if (block.shown.isNotEmpty()) dao.touch(block.shown.map { it.id }, now())
        block.text
    }

    /** Stores [text] as a fact, merged into a similar one; null when it may not be kept. */
    suspend fun remember(
        text: String,
        source: String = "user",
        importance: Int = 2,
        kind: String = "fact",
        person: String = "",
    ): Fact? {
        val clean = text.trim().replace(WS, " ")
        val who = person.trim()
        if (!MemoryExtractor.hasContent(clean) || MemoryExtractor.carriesSecret(clean, who) || tooLong(clean, who)) return null
        return explicit { rememberOutcome(this, FactNormalizer.key(clean), who, false, null, importance, clean, kind, source).first }
    }

    /** Saves what the user explicitly asked Flora to remember, if the words are a teach. */
    suspend fun teach(userText: String, speaker: String): TeachResult {
        val payload = TeachDetector.detectInUtterance(userText) ?: return TeachResult.NotTaught
        if (SecretGuard.isSecret(payload)) return TeachResult.RefusedSecret
        val fact = remember(payload, source = "user", importance = 3, person = speaker) ?: return TeachResult.NotTaught
        return TeachResult.Saved(fact.text)
    }

    suspend fun maybeTeach(text: String): String? = (teach(text, "") as? TeachResult.Saved)?.text

    suspend fun forget(id: String) = explicit { dao.forget(id) }

    suspend fun clear() = explicit { clearAll(this) }

    suspend fun saveOwnerName(name: String): Boolean = explicit { saveOwnerNameBlock(name.trim()) }

    suspend fun ownerName(): String? = dao.byId(OWNER_ID)?.text?.takeIf { it.isNotBlank() }

    /** Writes the owner's name row at [at] (inside an explicit change); false when the name can't be kept. */
    internal suspend fun writeOwnerName(name: String, at: Long): Boolean {
        val clean = name.trim()
        if (!MemoryExtractor.hasContent(clean) || SecretGuard.isSecret(clean) || clean.length > MemoryRanker.MAX_LABEL_CHARS) return false
        val old = dao.byId(OWNER_ID)
        val row = Fact(
            id = OWNER_ID, text = clean, kind = OWNER_KIND, importance = 5, source = "user",
            createdAt = old?.createdAt ?: at, updatedAt = at, normalizedKey = FactNormalizer.key(clean),
        )
        if (old != null) dao.update(row) else { dao.forget(OWNER_ID); dao.insert(row) }
        dao.deleteKindExcept(OWNER_KIND, OWNER_ID)
        return true
    }

    /** Keeps one episode per completed exchange, redacted; the same exchange twice is kept once. */
    suspend fun logEpisode(userText: String, reply: String, person: String, source: String) {
        val e = EpisodeRedaction.clean(Episode(at = now(), person = person.trim(), userText = userText, replyText = reply, source = source))
        writes.withLock {
            if (dao.episodeMatches(e.at, e.userText, e.replyText, e.person, e.source) > 0) return
            betweenEpisodeCheckAndInsert()
            dao.insertEpisode(e)
            dao.pruneEpisodes(MAX_EPISODES)
        }
    }

    /** Counts one more conversation with [name]. */
    suspend fun seenPerson(name: String) {
        val display = EpisodeRedaction.person(name.trim())
        val key = MemoryDedupe.personKey(display)
        if (key.isEmpty()) return
        writes.withLock {
            val old = dao.person(key)
            betweenPersonReadAndWrite(key)
            val at = now()
            dao.upsertPerson(
                old?.copy(displayName = display, lastSeen = at, timesTalked = old.timesTalked + 1)
                    ?: Person(key, display, at, at, 1, "")
            )
        }
    }

    /**
     * Applies a filtered learning batch in one transaction, only while the learning generation is
     * still [expected]; null if memory moved on. Adds the store already holds are listed in
     * [known] and not written. Returns one line per applied operation.
     */
    suspend fun applyOpsIfCurrent(
        ops: List<MemoryExtractor.MemoryOp>,
        expected: Long,
        related: List<MemoryExtractor.Known>,
        known: MutableList<String>,
    ): List<String>? = writes.withLock {
        if (generation.get() != expected) return@withLock null
        val applied = mutableListOf<String>()
        val alreadyKnown = mutableListOf<String>()
        try {
            db.withTransaction {
                ops.forEach { op ->
                    val text = op.text.trim()
                    when (op.op) {
                        MemoryExtractor.Op.ADD -> {
                            val (fact, added) = rememberOutcome(this, FactNormalizer.key(text), op.person.trim(), true, null, op.importance, text, op.kind, "auto")
                            if (added) applied += "add: ${fact.text}" else alreadyKnown += "known: ${fact.text}"
                        }
                        MemoryExtractor.Op.UPDATE -> {
                            val id = op.id ?: return@forEach
                            val person = op.person.trim().ifEmpty { related.firstOrNull { it.id == id }?.person.orEmpty() }
                            beforeUpdateWrite()
                            val n = dao.updateIfLive(id, text, FactNormalizer.key(text), op.kind, op.importance, person, now())
                            if (n > 0) applied += "update $id: $text" else alreadyKnown += "skip-missing: update $id"
                        }
                        MemoryExtractor.Op.DELETE -> {
                            val id = op.id ?: return@forEach
                            val old = dao.byId(id) ?: return@forEach
                            dao.forget(id)
                            applied += "delete $id: ${old.text}"
                        }
                    }
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            throw MemoryBatchFailed(e)
        }
        if (applied.isNotEmpty()) generation.incrementAndGet()
        known += alreadyKnown
        applied
    }

    /** The whole fact memory as a JSON backup. */
    suspend fun exportJson(): String {
        val facts = JSONArray()
        dao.all().forEach { facts.put(it.toJson()) }
        return JSONObject().put("app", "flora").put("version", 1).put("exportedAt", now()).put("facts", facts).toString()
    }

    /** Restores a backup made by [exportJson], merging it into what is already stored. */
    suspend fun importJson(json: String): ImportResult {
        require(json.length <= MAX_BACKUP_CHARS) { "The memory backup is too large." }
        val rows = JSONObject(json).getJSONArray("facts")
        var added = 0; var merged = 0; var skipped = 0
        var identity: IdentityRestore? = null
        for (i in 0 until rows.length()) {
            if (i > 0) betweenImportRecords()
            val r = rows.optJSONObject(i)?.let(::readBackupFact)
            when {
                r == null -> skipped++
                r.kind == OWNER_KIND -> identity = explicit { restoreOwnerNameBlock(r.text, r.updatedAt) }
                !MemoryExtractor.hasContent(r.text) || MemoryExtractor.carriesSecret(r.text, r.person) ||
                    tooLong(r.text, r.person) -> skipped++
                else -> {
                    val times = RestoredTimes(r.createdAt.takeIf { it > 0 } ?: now(), r.updatedAt.takeIf { it > 0 } ?: now())
                    val (_, inserted) = explicit {
                        rememberOutcome(this, FactNormalizer.key(r.text), r.person, false, times, r.importance, r.text, r.kind, r.source)
                    }
                    if (inserted) added++ else merged++
                }
            }
        }
        return ImportResult(added, merged, skipped, identity)
    }

    /** An explicit change: later learning that began before it stands down. */
    private suspend fun <T> explicit(change: suspend () -> T): T = writes.withLock {
        generation.incrementAndGet()
        duringExplicitMutation()
        change()
    }

    private fun Fact.known() = MemoryExtractor.Known(id, text, person, kind)

    companion object {
        private const val DB_NAME = "flora_memory.db"
        internal const val OWNER_ID = "flora-owner-name"
        internal const val OWNER_KIND = "owner-name"
        private const val MAX_EPISODES = 2_000
        /** The same 5 MiB the backup reader takes. */
        private const val MAX_BACKUP_CHARS = 5 * 1024 * 1024
        private val WS = Regex("\\s+")

        @Volatile private var instance: LocalMemoryStore? = null

        /** The process's one store. */
        fun get(context: Context): LocalMemoryStore {
            val app = context.applicationContext
            instance?.takeIf { it.app === app }?.let { return it }
            return synchronized(this) {
                instance?.takeIf { it.app === app } ?: LocalMemoryStore(app).also { instance = it }
            }
        }

        /** Whether a fact or its person label is longer than memory keeps. */
        fun tooLong(text: String, person: String): Boolean =
            text.trim().length > MemoryRanker.MAX_FACT_CHARS || person.trim().length > MemoryRanker.MAX_LABEL_CHARS
    }
}
