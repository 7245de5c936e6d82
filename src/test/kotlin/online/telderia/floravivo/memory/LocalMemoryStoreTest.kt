/*
 * Exercises LocalMemoryStore directly: facts remembered and forgotten, a JSON backup round trip
 * with a size limit, a full erase, reflection ops applied only for the current learning
 * generation, episodes kept per completed exchange, teach rules, secret redaction, and migration
 * from a version 1 database. The store comes from LocalMemoryStore.get on the Robolectric
 * application, and each test runs its suspend calls under runBlocking. Several assertions, such as
 * a count of 2 or a single episode, rely on the store holding only what the test itself added.
 */
package online.telderia.floravivo.memory

import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalMemoryStoreTest {
    private val store = LocalMemoryStore.get(RuntimeEnvironment.getApplication())

    @Test fun factsListedAndOneForgotten() = runBlocking {
        // remember returns the saved fact or null; !! asserts a fact came back so its id can be
        // forgotten.
        val colour = store.remember("The user's favourite colour is green.")!!
        store.remember("The dog is called Rex.")
        store.forget(colour.id)
        assertEquals(listOf("The dog is called Rex."), store.all().map { it.text })
        // Once the only matching fact is forgotten, recallBlock returns an empty string rather
        // than a header with no lines.
        assertEquals("", store.recallBlock("favourite colour"))
    }

    @Test fun backupExportedAndImportedAgain() = runBlocking {
        store.remember("The user's favourite colour is green.", importance = 4)
        assertTrue(store.saveOwnerName("Alex"))
        val backup = store.exportJson()
        store.clear()
        // Trace: one fact plus a saved owner name are exported, then cleared. The first import
        // reports 1 in the first count and identity NEW. The same backup imported again reports 0
        // and 1 with identity KNOWN, so the fact is not counted as new twice.
        assertEquals(LocalMemoryStore.ImportResult(1, 0, 0, LocalMemoryStore.IdentityRestore.NEW), store.importJson(backup))
        assertEquals("Alex", store.ownerName())
        assertEquals(LocalMemoryStore.ImportResult(0, 1, 0, LocalMemoryStore.IdentityRestore.KNOWN), store.importJson(backup))
        assertEquals(2, store.count())
        // Padding with 5 MiB of spaces keeps the JSON valid, so the IllegalArgumentException comes
        // from the backup's size alone.
        val tooBig = runCatching { store.importJson(backup + " ".repeat(5 * 1024 * 1024)) }
        assertTrue(tooBig.exceptionOrNull() is IllegalArgumentException)
    }

    @Test fun allMemoryCleared() = runBlocking {
        store.remember("The user plays chess.")
        store.logEpisode("hi", "Hello!", "", "direct")
        store.seenPerson("Robin")
        // Called with the store's clear, a check that returns true and an empty action. complete
        // is true, and facts, people and episodes all read empty afterwards.
        val result = eraseMemory({ store.clear() }, { true }, {})
        assertTrue(result.complete)
        assertEquals(0, store.count())
        assertTrue(store.people().isEmpty() && store.episodesSince(0).isEmpty())
    }

    /**
     * The generation is read before another fact is remembered. Applying the ops with that stale
     * generation returns null and changes nothing, while the fresh generation applies the one
     * update. Both texts then exist: the updated one and the fact added in between.
     */
    @Test fun reflectionAppliesOnlyWhileCurrent() = runBlocking {
        store.remember("The user likes tea.")
        val facts = store.factsForReview()
        val generation = store.learningGeneration()
        // One update op that targets the stored fact by id. parse accepts only ids in the given
        // set and at most MAX_OPS ops, and the dedupe filter keeps what remains.
        val raw = """{"ops":[{"op":"update","id":"${facts[0].id}","text":"The user likes green tea.","kind":"preference","person":"","importance":2}]}"""
        val ops = MemoryDedupe.filter(MemoryExtractor.parse(raw, facts.map { it.id }.toSet(), MemoryReflection.MAX_OPS), facts).kept
        store.remember("The user walks at six.")
        assertNull(store.applyOpsIfCurrent(ops, generation, facts, mutableListOf()))
        assertEquals(1, store.applyOpsIfCurrent(ops, store.learningGeneration(), facts, mutableListOf())!!.size)
        assertEquals(setOf("The user likes green tea.", "The user walks at six."), store.all().map { it.text }.toSet())
    }

    @Test fun episodeKeptPerCompletedExchange() = runBlocking {
        val live = CompletedLiveExchange()
        live.begin("what's the time", null)
        live.interrupt()
        // An interrupted exchange yields null from completed, so only the second exchange below is
        // logged.
        assertNull(live.completed("It's noon."))
        live.begin("tell me a joke", "Robin")
        val exchange = live.completed("Why did the chicken cross the road?")!!
        store.logEpisode(exchange.user, exchange.reply, exchange.speaker.orEmpty(), "openai-realtime")
        val kept = store.episodesSince(0)
        // Exactly one episode is kept, with the user text of the completed exchange and its
        // speaker stored as the person.
        assertEquals(listOf("tell me a joke" to "Robin"), kept.map { it.userText to it.person })
    }

    @Test fun teachKeepsOnlyTeachesAndNoSecrets() = runBlocking {
        // A line asking to keep a PIN is refused as secret. A plain remark is not taught. A
        // first-person fact is saved without its final period and with the given person.
        assertEquals(LocalMemoryStore.TeachResult.RefusedSecret, store.teach("remember my bank PIN is 4821", ""))
        assertEquals(LocalMemoryStore.TeachResult.NotTaught, store.teach("the weather is lovely today", ""))
        assertEquals(LocalMemoryStore.TeachResult.Saved("I'm allergic to peanuts"), store.teach("I'm allergic to peanuts.", "Robin"))
        assertEquals(listOf("Robin"), store.all().map { it.person })
        // compose drops the reply's own save claim, keeps the rest and appends the fixed
        // confirmation with its final period replaced by a colon and the fact.
        assertEquals(
            "Nice name! Got it \u2014 I'll remember that: my sister is called Ana.",
            SavedMemoryReply.compose("Nice name! I've saved that to memory.", "Got it \u2014 I'll remember that.", "my sister is called Ana"),
        )
        // A line that only claims to remember, with nothing saved, is replaced wholesale by
        // NOTHING_SAVED.
        assertEquals(SaveClaimScrubber.NOTHING_SAVED, SaveClaimScrubber.scrub("Sure, I'll remember that."))
    }

    @Test fun learningAddsNothingTwiceAndEpisodesHideSecrets() = runBlocking {
        store.remember("The user likes tea.")
        val known = mutableListOf<String>()
        // This ADD text differs from the stored fact only in case and the final period. Applying
        // it adds nothing and returns an empty list, and known gains a "known: ..." line quoting
        // the stored text.
        val add = MemoryExtractor.MemoryOp(MemoryExtractor.Op.ADD, null, "the user likes tea", "preference", "", 2)
        assertEquals(emptyList<String>(), store.applyOpsIfCurrent(listOf(add), store.learningGeneration(), emptyList(), known))
        assertEquals(listOf("known: The user likes tea."), known)
        store.logEpisode("my password is hunter2", "Okay.", "", "direct")
        // A user line that contains a password is stored as WITHHELD rather than as typed.
        assertEquals(EpisodeRedaction.WITHHELD, store.episodesSince(0).single().userText)
    }

    @Test fun versionOneDatabaseMigrates() = runBlocking {
        // The store field is built before this file exists, so the test relies on the database
        // being opened on first use, after the version 1 file is in place.
        val file = RuntimeEnvironment.getApplication().getDatabasePath("flora_memory.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `facts` (`id` TEXT NOT NULL, `text` TEXT NOT NULL, `kind` TEXT NOT NULL, `importance` INTEGER NOT NULL, `source` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `normalizedKey` TEXT NOT NULL, `syncedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            // An FTS4 table with external content over facts. Its docids are filled from the facts
            // rowids two lines below, so full-text matches map back to fact rows.
            db.execSQL("CREATE VIRTUAL TABLE `facts_fts` USING FTS4(`text` TEXT NOT NULL, content=`facts`)")
            db.execSQL("INSERT INTO facts VALUES ('f1', 'The cat is called Miso.', 'fact', 2, 'user', 1, 1, 'the cat is called miso', 0, 0)")
            db.execSQL("INSERT INTO facts_fts(docid, text) SELECT rowid, text FROM facts")
            // Marking the file as version 1 makes the store's first open upgrade it rather than
            // create a fresh schema.
            db.version = 1
        }
        // The fact written under the old schema is recalled after the upgrade, and useCount reads
        // 1 after that one recall.
        assertTrue("- The cat is called Miso.\n" in store.recallBlock("what is the cat called"))
        assertEquals(1, store.all().single().useCount)
    }
}
