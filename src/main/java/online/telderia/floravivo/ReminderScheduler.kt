package online.telderia.floravivo

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Build
import android.util.AtomicFile
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the set of armed reminders. The reminders live in a single-row SQLite store (migrated
 * from SharedPreferences on first write), and every AlarmManager registration is derived from
 * that store.
 */
class ReminderScheduler(private val appContext: Context) {

    data class Pending(
        val id: Int,
        val fireAt: Long,
        val kind: TimerIntent.Kind,
        val label: String?,
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("id", id)
            put("fireAt", fireAt)
            put("kind", kind.name)
            // A null label is left out, and fromJson reads an absent key as null.
            label?.let { put("label", it) }
        }

        companion object {
            /**
             * Returns null for a missing or negative id, a missing or non-positive fireAt, or an
             * unknown kind. A blank label becomes null.
             */
            fun fromJson(o: JSONObject?): Pending? {
                if (o == null) return null
                val id = o.optInt("id", -1)
                if (id < 0) return null
                val fireAt = o.optLong("fireAt", 0L)
                if (fireAt <= 0L) return null
                val kind = try {
                    TimerIntent.Kind.valueOf(o.optString("kind"))
                } catch (_: Exception) {
                    return null
                }
                val label = if (o.has("label")) o.optString("label") else null
                return Pending(id, fireAt, kind, label?.takeIf { it.isNotBlank() })
            }
        }
    }

    private data class State(val pending: List<Pending>, val nextId: Int)

    /** The older store; only read while the database holds no committed state. */
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val alarms: AlarmManager =
        appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val databaseFile: File = appContext.getDatabasePath(DATABASE)
    private val guardFile = File(databaseFile.parentFile, "$DATABASE.candidate")
    /** Marks a database whose first commit is still in progress. */
    private val initFile = File(databaseFile.parentFile, "$DATABASE.initialising")
    /** Marks that the database has become the authoritative store. Kept in noBackupFilesDir,
     *  which Android backup does not carry. */
    private val authorityFile = File(appContext.noBackupFilesDir, "$DATABASE.authoritative")

    // One lock per database path, shared by every instance in this process, guarding the guard
    // file, the stored state and the AlarmManager registrations together.
    private val lock = locks
        .getOrPut(databaseFile.absolutePath) { Any() }

    // Test hooks invoked at fixed points of a transaction.
    internal var beforeGuardWriteForTest: (() -> Unit)? = null
    internal var beforeCommitForTest: (() -> Unit)? = null
    internal var afterCommitForTest: (() -> Unit)? = null
    internal var beforeReadForTest: (() -> Unit)? = null
    internal var beforeGuardLiftForTest: (() -> Unit)? = null
    internal var afterCloseForTest: (() -> Unit)? = null
    internal var afterOpenForTest: (() -> Unit)? = null

    /**
     * Schedule [req]; the handle carries the id for [clear] or firing.
     *
     * A guard file holding the new id is written before the alarm is registered and removed only
     * after the state has been committed, so an interrupted schedule is recovered by the next one.
     */
    fun schedule(req: TimerIntent.Request): Pending? {
        synchronized(lock) {
            var pi: PendingIntent? = null
            return try {
                if (req.delayMs <= 0L) return null
                // An earlier interrupted schedule must be settled first, because writeGuard
                // refuses while any guard is present.
                if (!recoverCandidate()) return null
                val current = readState()
                // Ids stay positive, and nextId + 1 must not overflow.
                check(current.nextId in 1 until Int.MAX_VALUE)
                val p = Pending(
                    current.nextId,
                    Math.addExact(System.currentTimeMillis(), req.delayMs),
                    req.kind,
                    req.label,
                )
                // The guard must be durable before the alarm exists, so that an alarm registered
                // without a committed reminder can always be traced.
                if (!writeGuard(p.id)) return null
                pi = pendingIntentFor(p, create = true) ?: return null
                install(p.fireAt, pi)
                // Both the commit and the guard removal must succeed before the reminder is
                // returned; otherwise the alarm is cancelled. A guard left behind is cleared by
                // recoverCandidate on the next schedule, and its id is never handed out again.
                if (writeState(State(current.pending + p, current.nextId + 1)) && liftGuard(p.id)) {
                    p
                } else {
                    cancelAlarm(pi)
                    null
                }
            } catch (e: Exception) {
                if (pi != null) cancelAlarm(pi)
                runCatching {
                    Log.w(TAG, "schedule: alarm or storage refused: ${e.javaClass.simpleName}")
                }
                null
            }
        }
    }

    /**
     * Recommit the stored state and register an alarm for every pending reminder. Returns how
     * many alarms were registered.
     */
    fun rearmPending(): Int {
        synchronized(lock) {
            val state =
                try {
                    readState()
                } catch (_: Exception) {
                    return 0
                }
            // The state is recommitted before anything is armed; if that fails, no alarm is
            // registered at all.
            if (!writeState(state)) return 0
            var restored = 0
            for (pending in state.pending) {
                var pi: PendingIntent? = null
                try {
                    pi = pendingIntentFor(pending, create = true) ?: continue
                    install(pending.fireAt, pi)
                    restored++
                } catch (_: Exception) {
                    // One failing reminder does not stop the rest from being armed.
                    if (pi != null) cancelAlarm(pi)
                }
            }
            return restored
        }
    }

    fun clear(id: Int) {
        synchronized(lock) {
            val current = readState()
            val nextPending = current.pending.filterNot { it.id == id }
            // The alarm is cancelled only after the removal has committed. Clearing an id that is
            // not pending still recommits the unchanged state.
            if (!writeState(State(nextPending, current.nextId))) {
                throw IllegalStateException("Reminder removal did not commit.")
            }
            val removed = current.pending.firstOrNull { it.id == id }
            if (removed != null) pendingIntentFor(removed, create = false)?.let(::cancelAlarm)
        }
    }

    /**
     * Remove and return the committed reminder for one firing alarm, or null when it is no longer
     * pending. The removal is committed before the alarm is cancelled.
     */
    internal fun claimForDelivery(id: Int): Pending? {
        synchronized(lock) {
            val current = readState()
            val claimed = current.pending.firstOrNull { it.id == id } ?: return null
            // If the removal does not commit, the reminder stays pending and its alarm is left in
            // place.
            if (!writeState(
                    State(
                        pending = current.pending.filterNot { it.id == id },
                        nextId = current.nextId,
                    ),
                )
            ) return null
            // The removal is already committed, so a failed cancel is ignored.
            runCatching { pendingIntentFor(claimed, create = false)?.let(::cancelAlarm) }
            return claimed
        }
    }

    /** Whether exact alarms may currently be set. */
    fun exactAlarmsAllowed(): Boolean = exactAllowed()

    /**
     * Before API 31, exact alarms need no permission.
     */
    private fun exactAllowed(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()

    /**
     * Registers an exact alarm when allowed, and falls back to an inexact one when exact alarms
     * are not allowed or the platform refuses them.
     */
    private fun install(at: Long, pi: PendingIntent) {
        var exact = exactAllowed()
        if (exact) {
            try {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                return
            } catch (_: SecurityException) {
                exact = false
            }
        }
        // An inexact alarm may fire later than the requested time.
        if (!exact) alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
    }

    private fun cancelAlarm(pi: PendingIntent) {
        runCatching { alarms.cancel(pi) }
        runCatching { pi.cancel() }
    }

    /**
     * The reminder id is both the request code and part of the data URI, so each reminder has
     * its own PendingIntent.
     */
    private fun pendingIntentFor(pending: Pending, create: Boolean): PendingIntent? {
        val intent = Intent(appContext, ReminderReceiver::class.java).apply {
            action = ReminderScheduler.ACTION_FIRE
            // Intent matching ignores extras, so the id in the data URI keeps each reminder's
            // PendingIntent distinct.
            data = Uri.parse("flora-reminder://$ID/${pending.id}")
            putExtra(EXTRA_ID, pending.id)
            putExtra(EXTRA_KIND, pending.kind.name)
            putExtra(EXTRA_LABEL, pending.label)
        }
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is
        // cancelled then. FLAG_IMMUTABLE states the mutability that API 31+ requires.
        val flags = (if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE) or
            PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(appContext, pending.id, intent, flags)
    }

    private fun readGuard(): Int? {
        recoverGuardGenerations()
        if (!guardFile.exists()) return null
        val id = guardFile.readText(Charsets.UTF_8).toIntOrNull()
        if (id == null) {
            // An unreadable guard holds no id; discard it.
            check(guardFile.delete()) { "Unfinished reminder guard could not be removed." }
            return null
        }
        // An id outside 1 until Int.MAX_VALUE cannot have come from schedule; throwing keeps such
        // a guard from being lifted or reused.
        check(id in 1 until Int.MAX_VALUE)
        return id
    }

    private fun recoverGuardGenerations() {
        // A .bak file is taken as the last complete guard and replaces the main file. A .new file
        // is an unfinished write and is dropped.
        val backup = File(guardFile.path + ".bak")
        if (backup.exists()) {
            if (guardFile.exists()) {
                check(guardFile.delete()) { "Unfinished reminder guard could not be removed." }
            }
            check(backup.renameTo(guardFile)) { "Reminder guard backup could not be restored." }
        }
        val replacement = File(guardFile.path + ".new")
        if (replacement.exists()) {
            check(replacement.delete()) { "Unfinished reminder guard could not be removed." }
        }
    }

    /**
     * Durably write the id of the reminder about to be scheduled, before its alarm is registered.
     * Fails when another guard is still present.
     */
    private fun writeGuard(id: Int): Boolean {
        val atomic = AtomicFile(guardFile)
        var stream: FileOutputStream? = null
        return try {
            // A guard that is still present belongs to another unfinished schedule, so the write
            // is refused.
            check(readGuard() == null)
            beforeGuardWriteForTest?.invoke()
            stream = atomic.startWrite()
            stream.write(id.toString().toByteArray(Charsets.UTF_8))
            stream.fd.sync()
            atomic.finishWrite(stream)
            stream = null
            // Reading the guard back confirms that the id on disk is the one just written.
            readGuard() == id
        } catch (_: Exception) {
            stream?.let { runCatching { atomic.failWrite(it) } }
            false
        }
    }

    /** Removes the guard, but only if it still holds [id]. */
    private fun liftGuard(id: Int): Boolean = try {
        // A guard holding any other id is left in place.
        check(readGuard() == id)
        beforeGuardLiftForTest?.invoke()
        guardFile.delete()
    } catch (_: Exception) {
        false
    }

    private fun recoverCandidate(): Boolean {
        val id = readGuard() ?: return true
        // Recommitting the current state stores it without the guarded id and with nextId past it.
        // Only then is the guard lifted, so a crash in between leaves the guard for the next
        // attempt.
        return writeState(readState()) && liftGuard(id)
    }

    private fun readState(): State {
        var current =
            committedJson()?.let { raw ->
                val stored = JSONObject(raw)
                // A database that holds committed state wins. SharedPreferences are read only when
                // it has none, with nextId defaulting to 1.
                State(parsePending(stored.getJSONArray("pending").toString()), stored.getInt("next_id"))
            } ?: State(
                parsePending(prefs.getString(KEY_LIST, null) ?: "[]"),
                prefs.getInt(KEY_NEXT_ID, 1),
            )
        val guarded = readGuard()
        // A guarded id counts towards the next id even though it is not pending, so it is never
        // reused. For example, pending ids 3 and 5, guard 7 and stored nextId 4 give nextId 8.
        val maxId = (current.pending.maxOfOrNull { it.id } ?: 0).coerceAtLeast(guarded ?: 0)
        check(maxId < Int.MAX_VALUE && current.nextId > 0)
        current = State(
            pending = current.pending,
            nextId = current.nextId.coerceAtLeast(maxId + 1),
        )
        // A guarded id belongs to an unfinished schedule; it is not a pending reminder.
        current = current.copy(pending = current.pending.filter { guarded == null || it.id != guarded })
        return current
    }

    private fun parsePending(raw: String): List<Pending> {
        val array = JSONArray(raw)
        val parsed = ArrayList<Pending>()
        for (index in 0 until array.length()) {
            // One invalid entry fails the whole read rather than being dropped silently.
            parsed += Pending.fromJson(array.getJSONObject(index)) ?: throw IllegalStateException("Invalid reminder entry.")
        }
        check(parsed.map { it.id }.distinct().size == parsed.size) { "Duplicate reminder ID." }
        return parsed
    }

    private fun encode(state: State): String = JSONObject().apply {
        val array = JSONArray()
        state.pending.forEach { array.put(it.toJson()) }
        put("pending", array)
        put("next_id", state.nextId)
    }.toString()

    private fun writeState(state: State): Boolean {
        // Once the authority marker exists, a missing database means committed state was lost, and
        // recreating it empty would hide that. Otherwise the initialising marker is made durable
        // before the file is created.
        if (!databaseFile.exists() && (authorityFile.exists() || !markInitialising())) return false
        // Order matters: first the row, then the authority marker, then the initialising marker is
        // removed. A crash in between leaves the initialising marker, and initialisingJson
        // completes the rest.
        return commitState(state) && markAuthoritative() && finishInitialising()
    }

    private fun markAuthoritative(): Boolean {
        if (authorityFile.exists()) return true
        return try {
            val dir = authorityFile.parentFile ?: throw IllegalStateException("Required value was null.")
            dir.mkdirs()
            FileOutputStream(authorityFile).use { output ->
                output.write(1)
                output.fd.sync()
            }
            // Best effort: also flush the directory entry.
            runCatching {
                // Opening a directory as a channel can fail on some file systems, so the sync is
                // not required.
                FileChannel.open(dir.toPath(), StandardOpenOption.READ).use { it.force(true) }
            }
            authorityFile.exists()
        } catch (_: Exception) {
            false
        }
    }

    /** Durably mark that the database is being created, so an interrupted first commit is
     * recognised by the next read. */
    private fun markInitialising(): Boolean {
        try {
            FileOutputStream(initFile).use { output ->
                output.write(1)
                output.fd.sync()
            }
        } catch (_: Exception) {
            return false
        }
        // Best effort: also flush the directory entry.
        runCatching {
            val dir = initFile.parentFile ?: throw IllegalStateException("Required value was null.")
            FileChannel.open(dir.toPath(), StandardOpenOption.READ).use { it.force(true) }
        }
        return try {
            initFile.exists()
        } catch (_: Exception) {
            false
        }
    }

    private fun finishInitialising(): Boolean {
        if (!initFile.exists()) return true
        return initFile.delete()
    }

    /**
     * Writes [state] as the single authoritative row. Returns true once the stored row is known
     * to equal it.
     */
    private fun commitState(state: State): Boolean {
        val json = encode(state)
        // Only a database created by this call may be deleted after a failed first commit.
        val existedBeforeOpen = databaseFile.exists()
        var database: Database? = null
        var created: SQLiteDatabase? = null
        try {
            var inTransaction = false
            var markedSuccessful = false
            // True when the transaction was opened and then rolled back before being marked successful.
            val rolledBack = try {
                database = Database(appContext)
                val db = database.writableDatabase
                created = db
                afterOpenForTest?.invoke()
                db.beginTransaction()
                inTransaction = true
                db.insertWithOnConflict("state", null, ContentValues().apply {
                    put("id", 1)
                    put("json", json)
                }, SQLiteDatabase.CONFLICT_REPLACE)
                    .also { check(it != -1L) }
                db.insertWithOnConflict("authority", null, ContentValues().apply {
                    put("id", 1)
                }, SQLiteDatabase.CONFLICT_REPLACE)
                    .also { check(it != -1L) }
                // The row is read back inside the transaction, so a commit only happens once the
                // stored text equals the encoded state.
                check(readRow(db) == json)
                beforeCommitForTest?.invoke()
                db.setTransactionSuccessful()
                markedSuccessful = true
                db.endTransaction()
                inTransaction = false
                afterCommitForTest?.invoke()
                return true
            } catch (_: Exception) {
                if (inTransaction) {
                    runCatching {
                        created?.endTransaction()
                        // Yields true only when a transaction is rolled back without having been
                        // marked successful.
                        !markedSuccessful
                    }.getOrDefault(false)
                } else {
                    false
                }
            }
            // A failed first commit may leave an empty database behind; it must not be taken
            // as the authoritative store.
            val emptyFreshDatabase = !existedBeforeOpen && rolledBack && runCatching {
                val db = checkNotNull(created)
                db.rawQuery("SELECT COUNT(*) FROM state", null).use {
                    check(it.moveToFirst())
                    it.getInt(0) == 0
                } && db.rawQuery("SELECT COUNT(*) FROM authority", null).use {
                    check(it.moveToFirst())
                    it.getInt(0) == 0
                }
            }.getOrDefault(false)
            // If close throws, the database still counts as closed when it reports itself not
            // open.
            val closed = runCatching {
                database?.close()
                true
            }.getOrElse { runCatching { created?.isOpen == false }.getOrDefault(false) }
            database = null
            // The file is deleted only once it is closed, so that a later exists() check sees no
            // database.
            if (emptyFreshDatabase && closed) runCatching { SQLiteDatabase.deleteDatabase(databaseFile) }
            // The failure may have come after the row was committed, so the result is decided by
            // what is actually stored.
            return runCatching { committedJson() == json }.getOrDefault(false)
        } finally {
            runCatching { database?.close() }
            runCatching { afterCloseForTest?.invoke() }
        }
    }

    /** Reads the committed state, completing any interrupted first commit. Returns null when
     * nothing has been committed to the database yet. */
    private fun committedJson(): String? {
        beforeReadForTest?.invoke()
        if (authorityFile.exists()) {
            // With the marker present, falling back to SharedPreferences would revive older
            // reminders, so a missing or empty database is an error.
            check(databaseFile.exists() && databaseFile.length() > 0) { "Reminder database was lost after migration." }
            // A leftover initialising marker is removed here, finishing a commit that stopped
            // before that step.
            return readEstablished().also { check(finishInitialising()) { "Reminder initialisation marker could not be removed." } }
        }
        if (!databaseFile.exists()) return null
        if (initFile.exists()) return initialisingJson()
        // A database without either marker: adopt it as the authoritative store.
        check(databaseFile.length() > 0) { "Reminder database is empty." }
        return readEstablished().also {
            check(markAuthoritative()) { "Reminder authority marker could not be written." }
        }
    }

    private fun readEstablished(): String {
        val helper = Database(appContext)
        try {
            return readRow(helper.readableDatabase)
        } finally {
            runCatching { helper.close() }
        }
    }

    /** Reads a database whose first commit may have been interrupted, and completes its markers
     * once a committed row is found. */
    private fun initialisingJson(): String? {
        // A zero-length file means the first commit never wrote anything.
        if (databaseFile.length() == 0L) return null
        val helper = Database(appContext)
        val json = try {
            val db = helper.readableDatabase
            val authorityRows = db.rawQuery("SELECT COUNT(*) FROM authority", null).use {
                check(it.moveToFirst())
                it.getInt(0)
            }
            val stateRows = db.rawQuery("SELECT COUNT(*) FROM state", null).use {
                check(it.moveToFirst())
                it.getInt(0)
            }
            // Neither row yet: the first commit never landed, so nothing is committed here.
            if (authorityRows == 0 && stateRows == 0) return null
            // Exactly one of the two rows means a partial first commit, and readRow throws.
            readRow(db)
        } finally {
            runCatching { helper.close() }
        }
        check(markAuthoritative() && finishInitialising()) {
            "Reminder initialisation could not be completed."
        }
        return json
    }

    private fun readRow(db: SQLiteDatabase): String {
        val hasAuthority = db.rawQuery("SELECT id FROM authority WHERE id = 1", null)
            .use { it.moveToFirst() }
        val json = db.rawQuery("SELECT json FROM state WHERE id = 1", null).use {
            if (it.moveToFirst()) it.getString(0) ?: throw IllegalStateException("Required value was null.") else null
        }
        check(hasAuthority && json != null) { "Reminder database has no complete authoritative state." }
        return json
    }

    private class Database(context: Context) : SQLiteOpenHelper(
        context,
        DATABASE,
        null,
        1,
        DatabaseErrorHandler {
            // Surface corruption instead of letting the default handler delete the file.
            throw SQLiteDatabaseCorruptException("Reminder database is corrupt.")
        },
    ) {
        override fun onConfigure(db: SQLiteDatabase) {
            // FULL makes each commit sync to disk before it returns.
            db.execSQL("PRAGMA synchronous=FULL")
        }

        override fun onCreate(db: SQLiteDatabase) {
            // CHECK(id = 1) limits each table to one row; CONFLICT_REPLACE overwrites that row.
            db.execSQL("CREATE TABLE state (id INTEGER PRIMARY KEY CHECK(id = 1), json TEXT NOT NULL)")
            db.execSQL("CREATE TABLE authority (id INTEGER PRIMARY KEY CHECK(id = 1))")
        }

        // Only version 1 exists, so any upgrade is refused rather than guessed.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = throw IllegalStateException("Unsupported reminder storage version.")
    }

    companion object {
        private const val TAG = "FloraReminder"
        private const val PREFS = "flora_reminders"
        private const val KEY_LIST = "pending"
        private const val KEY_NEXT_ID = "next_id"
        private const val DATABASE = "flora_reminders.db"
        private const val ID = "flora"
        /**
         * Locks are keyed by path, so separate instances in one process serialise on the same
         * database.
         */
        private val locks = ConcurrentHashMap<String, Any>()

        // Action and extras of the reminder broadcast.
        const val ACTION_FIRE = "online.telderia.floravivo.REMINDER_FIRE"
        const val EXTRA_ID = "reminder_id"
        const val EXTRA_KIND = "reminder_kind"
        const val EXTRA_LABEL = "reminder_label"

        /** Message for when exact alarms are not allowed. */
        const val INEXACT_NOTE =
            "Android hasn't allowed me exact alarms, so it may come a few minutes late. " +
                "To fix that, allow Alarms and reminders for Flora in Setup, Reminders."
    }

}
