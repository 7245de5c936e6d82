/*
 * Persists saved places and location reminders as a single JSON document, which is rewritten in
 * full on every change. Each operation takes the process-wide companion lock, then reads the
 * state: the SQLite row first, then the preference string, and otherwise an empty state. It
 * changes that state in memory and writes it back in one SQLite transaction, which is verified
 * before it commits. Observing a fix runs each reminder through LocationReminderEngine.observe and
 * stores any changed fields before returning the triggered reminders. The conditional variants let
 * a caller veto the commit through a predicate, which is checked under a lock the caller supplies.
 */
package online.telderia.floravivo

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteOpenHelper
import android.os.SystemClock
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable location-reminder state.
 *
 * State is kept as JSON in a single-row SQLite table; when no committed row exists,
 * the older SharedPreferences copy is read instead. Observation changes are committed
 * before triggered reminders are reported.
 */
class LocationReminderStore(context: Context, private val clock: () -> LocationReminderEngine.Clock) {
    /**
     * The default clock pairs a random per-process epoch with the elapsed-realtime value taken
     * when the companion was initialised.
     */
    constructor(context: Context) : this(context, { processClock() })

    /**
     * Only the application context is kept, so the store never holds on to the context the caller
     * passed in.
     */
    private val app = context.applicationContext
    private val prefs: SharedPreferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Runs inside the write transaction after the row is verified and before the commit decision.
     */
    internal var beforeCommitForTest: (() -> Unit)? = null

    /**
     * A mutable snapshot that one locked operation builds from storage, changes and writes back.
     * nextId is the number the next new reminder will use as its id.
     */
    private data class State(
        val places: MutableList<LocationReminderEngine.Place>,
        val reminders: MutableList<LocationReminderEngine.Reminder>,
        var nextId: Long
    )

    fun places(): List<LocationReminderEngine.Place> = synchronized(lock) { read().places.toList() }

    fun reminders(): List<LocationReminderEngine.Reminder> = synchronized(lock) { read().reminders.toList() }

    /**
     * Counts every stored reminder, whether it has triggered or not.
     */
    fun hasPending(): Boolean = reminders().isNotEmpty()

    /**
     * Matches names without regard to case and returns the first match.
     */
    fun findPlace(name: String): LocationReminderEngine.Place? =
        places().firstOrNull { it.name.equals(name, ignoreCase = true) }

    fun savePlace(place: LocationReminderEngine.Place) {
        // With an always-true predicate, false cannot come back, so this check only fails if the
        // conditional path changes. Exceptions from the rules still propagate.
        check(savePlaceIf(place) { true })
    }

    /**
     * The predicate is checked on entry, again after the change is built, and finally inside write
     * under its commit lock. False means nothing was committed.
     */
    internal fun savePlaceIf(
        place: LocationReminderEngine.Place,
        stillAllowed: () -> Boolean
    ): Boolean = synchronized(lock) {
        if (!stillAllowed()) return false
        val state = read()
        // Each reminder stores its own copy of its place, so a place that a reminder uses cannot
        // be replaced.
        require(state.reminders.none { it.place.name.equals(place.name, ignoreCase = true) }) {
            "Cancel reminders for this place before changing it."
        }
        // Removing the old entry with the same name first means an update does not count against
        // the limit. For example, re-saving one of 50 places drops the count to 49, so it passes.
        state.places.removeAll { it.name.equals(place.name, ignoreCase = true) }
        require(state.places.size < 50) { "The saved-place limit is 50. Forget a place first." }
        state.places.add(place)
        if (!stillAllowed()) return false
        write(state, stillAllowed)
    }

    fun add(
        placeName: String,
        transition: LocationReminderEngine.Transition,
        task: String
    ): LocationReminderEngine.Reminder = synchronized(lock) {
        val state = read()
        val place = state.places.firstOrNull { it.name.equals(placeName, ignoreCase = true) }
            ?: throw IllegalStateException("Save this place first.")
        // The task must not be blank and must be at most 300 characters long.
        require(task.isNotBlank() && task.length <= 300)
        require(state.reminders.size < 100) { "The location reminder limit is 100. Cancel a reminder first." }
        // Keeping nextId below Long.MAX_VALUE means the increment below cannot overflow.
        check(state.nextId > 0L && state.nextId < Long.MAX_VALUE)
        val clock = clock()
        check(clock.usable()) { "Location reminder clock is unavailable." }
        // The id is nextId in decimal, and nextId then advances. For example, nextId 7 gives id
        // "7" and stores 8. Cancelling never lowers nextId, so ids are not reused.
        val reminder = LocationReminderEngine.Reminder(
            (state.nextId++).toString(),
            place,
            transition,
            task,
            createdElapsedRealtimeNanos = clock.nowElapsedRealtimeNanos,
            creationEpoch = clock.epoch,
            observationEpoch = clock.epoch
        )
        state.reminders.add(reminder)
        write(state)
        reminder
    }

    fun cancel(id: String): Boolean = synchronized(lock) {
        val state = read()
        // Returns true if at least one reminder had this id. Nothing is written when none matched.
        val removed = state.reminders.removeAll { it.id == id }
        if (removed) write(state)
        removed
    }

    fun cancelAll(): Int = synchronized(lock) {
        val state = read()
        val count = state.reminders.size
        state.reminders.clear()
        if (count > 0) write(state)
        count
    }

    fun forgetPlace(name: String): Boolean = synchronized(lock) {
        val state = read()
        // This follows the same rule as saving a place: a place cannot be forgotten while
        // reminders use it.
        require(state.reminders.none { it.place.name.equals(name, ignoreCase = true) }) {
            "Cancel reminders for this place before forgetting it."
        }
        val removed = state.places.removeAll { it.name.equals(name, ignoreCase = true) }
        if (removed) write(state)
        removed
    }

    fun observe(fix: LocationReminderEngine.Fix): List<LocationReminderEngine.Reminder> =
        checkNotNull(observeIf(fix) { true })

    /**
     * The default commitLock is a fresh object, so no one else contends for it. A caller can pass
     * a shared lock to make the final predicate check and the commit atomic with its own code.
     */
    internal fun observeIf(
        fix: LocationReminderEngine.Fix,
        commitLock: Any = Any(),
        stillAllowed: () -> Boolean
    ): List<LocationReminderEngine.Reminder>? =
        synchronized(lock) {
            if (!stillAllowed()) return null
            val state = read()
            val observationClock = clock()
            var changed = false
            for (i in state.reminders.indices) {
                val reminder = state.reminders[i]
                val observed = LocationReminderEngine.observe(reminder, fix, observationClock)
                // A reminder is only rewritten when the engine reports a difference, so a fix that
                // changes nothing causes no database write.
                if (
                    observed.boundary != reminder.boundary ||
                    observed.fired ||
                    observed.lastObservationElapsedRealtimeNanos != reminder.lastObservationElapsedRealtimeNanos ||
                    observed.observationEpoch != reminder.observationEpoch
                ) {
                    state.reminders[i] = reminder.copy(
                        boundary = observed.boundary,
                        triggered = reminder.triggered || observed.fired,
                        lastObservationElapsedRealtimeNanos = observed.lastObservationElapsedRealtimeNanos,
                        observationEpoch = observed.observationEpoch
                    )
                    changed = true
                }
            }
            // If the commit is refused, the in-memory changes are dropped and the next read sees
            // the previous state.
            if (changed && !write(state, stillAllowed, commitLock)) return null
            // The result includes reminders triggered by earlier fixes that have not been
            // acknowledged yet.
            state.reminders.filter { it.triggered }
        }

    /**
     * Runs the block under the store lock only while the reminder still exists and is triggered,
     * so an acknowledge or cancel cannot interleave with it. Otherwise it returns null.
     */
    internal fun <T> whileTriggered(id: String, block: () -> T): T? = synchronized(lock) {
        if (read().reminders.any { it.id == id && it.triggered }) block() else null
    }

    fun acknowledge(id: String): Boolean = synchronized(lock) {
        val state = read()
        // Only triggered reminders are removed. An untriggered reminder with this id stays, and
        // the result is false.
        val removed = state.reminders.removeAll { it.id == id && it.triggered }
        if (removed) write(state)
        removed
    }

    private fun read(): State {
        // The preference copy is read only when the database file is absent or holds no row. An
        // empty state starts ids at 1.
        val stateJson = committedJson()
            ?: prefs.getString("state", null)
            ?: return State(mutableListOf(), mutableListOf(), 1L)
        val root = JSONObject(stateJson)
        val placesArray = root.getJSONArray("places")
        val remindersArray = root.getJSONArray("reminders")
        val places = mutableListOf<LocationReminderEngine.Place>()
        for (i in 0 until placesArray.length()) {
            places.add(placeFromJson(placesArray.getJSONObject(i)))
        }
        val reminders = mutableListOf<LocationReminderEngine.Reminder>()
        val orderingFields = listOf(
            "createdElapsedNanos",
            "creationEpoch",
            "lastObservationElapsedNanos",
            "observationEpoch"
        )
        for (i in 0 until remindersArray.length()) {
            val item = remindersArray.getJSONObject(i)
            // The four ordering fields must appear all together or not at all. A record without
            // any of them gets created 0, blank epochs and a last observation of -1.
            val present = orderingFields.count { item.has(it) }
            check(present == 0 || present == orderingFields.size) {
                "Location reminder ordering is incomplete."
            }
            val createdElapsed = if (present == 0) 0L else item.getLong("createdElapsedNanos")
            val creationEpoch = if (present == 0) "" else item.getString("creationEpoch")
            val lastObservationElapsed = if (present == 0) -1L else item.getLong("lastObservationElapsedNanos")
            val observationEpoch = if (present == 0) "" else item.getString("observationEpoch")
            // -1 is the lowest accepted last-observation value, and each epoch is limited to 64
            // characters.
            check(
                createdElapsed >= 0L &&
                    lastObservationElapsed >= -1L &&
                    creationEpoch.length <= 64 &&
                    observationEpoch.length <= 64
            ) { "Location reminder ordering is invalid." }
            reminders.add(
                LocationReminderEngine.Reminder(
                    id = item.getString("id"),
                    place = placeFromJson(item.getJSONObject("place")),
                    transition = LocationReminderEngine.Transition.valueOf(item.getString("transition")),
                    task = item.getString("task"),
                    boundary = LocationReminderEngine.Boundary.valueOf(item.getString("boundary")),
                    triggered = item.getBoolean("triggered"),
                    createdElapsedRealtimeNanos = createdElapsed,
                    creationEpoch = creationEpoch,
                    lastObservationElapsedRealtimeNanos = lastObservationElapsed,
                    observationEpoch = observationEpoch
                )
            )
        }
        return State(places, reminders, root.getLong("nextId"))
    }

    private fun write(
        state: State,
        commitAllowed: () -> Boolean = { true },
        commitLock: Any = Any()
    ): Boolean {
        val placesArray = JSONArray()
        for (place in state.places) placesArray.put(placeToJson(place))
        val remindersArray = JSONArray()
        for (reminder in state.reminders) {
            remindersArray.put(
                JSONObject()
                    .put("id", reminder.id)
                    .put("place", placeToJson(reminder.place))
                    .put("transition", reminder.transition.name)
                    .put("task", reminder.task)
                    .put("boundary", reminder.boundary.name)
                    .put("triggered", reminder.triggered)
                    .put("createdElapsedNanos", reminder.createdElapsedRealtimeNanos)
                    .put("creationEpoch", reminder.creationEpoch)
                    .put("lastObservationElapsedNanos", reminder.lastObservationElapsedRealtimeNanos)
                    .put("observationEpoch", reminder.observationEpoch)
            )
        }
        val json = JSONObject()
            .put("places", placesArray)
            .put("reminders", remindersArray)
            .put("nextId", state.nextId)
            .toString()
        // A fresh helper is opened for each write and is closed in the outer finally.
        val db = Database(app)
        try {
            val writable = db.writableDatabase
            writable.beginTransaction()
            try {
                val row = ContentValues().apply {
                    put("id", 1)
                    put("json", json)
                }
                // Replacing on id 1 overwrites the single state row. A result of -1 means the
                // insert failed.
                check(writable.insertWithOnConflict("state", null, row, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
                val authority = ContentValues().apply { put("id", 1) }
                // The authority row is written in the same transaction. readRow accepts only both
                // rows or neither, so a database with just one of them is rejected.
                check(writable.insertWithOnConflict("authority", null, authority, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
                // Reading the row back inside the transaction confirms that the stored text
                // matches before the commit.
                check(readRow(writable) == json) { "Location reminder storage did not verify." }
                beforeCommitForTest?.invoke()
                // If the predicate fails, the return still passes through the finally block, and
                // endTransaction rolls everything back.
                synchronized(commitLock) {
                    if (!commitAllowed()) return false
                    writable.setTransactionSuccessful()
                }
            } finally {
                writable.endTransaction()
            }
        } finally {
            db.close()
        }
        // The preference revision stamp is updated only after SQLite has committed. A failure here
        // is swallowed, so it never undoes or fails the write.
        runCatching {
            prefs.edit().putLong(
                "committed_revision",
                java.lang.System.nanoTime()
            ).commit()
        }
        return true
    }

    private fun committedJson(): String? {
        val file = app.getDatabasePath(DATABASE)
        if (!file.exists()) return null
        // A database file that exists but is zero bytes long is treated as an error rather than as
        // absent state.
        check(file.length() > 0L) { "Location reminder storage is empty." }
        val db = Database(app)
        return try { readRow(db.readableDatabase) } finally { db.close() }
    }

    private fun readRow(db: SQLiteDatabase): String? {
        // This only records whether the authority row exists.
        val authority = db.rawQuery("SELECT id FROM authority WHERE id = 1", null).use { it.moveToFirst() }
        val json = db.rawQuery("SELECT json FROM state WHERE id = 1", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) ?: error("Required value was null.") else null
        }
        // A state row without an authority row, or the reverse, throws instead of returning
        // partial state.
        check(authority == (json != null)) { "Location reminder storage is incomplete." }
        return json
    }

    companion object {
        const val PREFS = "flora_location_reminders"
        private const val DATABASE = "flora_location_reminders.db"
        /**
         * Because the lock lives in the companion, every instance in the process serialises on it.
         */
        private val lock = Any()
        private val processEpoch = UUID.randomUUID().toString()
        private val processStartedNanos = SystemClock.elapsedRealtimeNanos()

        private fun processClock() = LocationReminderEngine.Clock(
            processEpoch,
            processStartedNanos,
            SystemClock.elapsedRealtimeNanos()
        )

        private fun placeToJson(p: LocationReminderEngine.Place) =
            JSONObject().put("name", p.name).put("lat", p.latitude).put("lon", p.longitude).put("radius", p.radiusMeters)

        private fun placeFromJson(o: JSONObject) = LocationReminderEngine.Place(
            o.getString("name"), o.getDouble("lat"), o.getDouble("lon"), o.getDouble("radius")
        )
    }

    private class Database(context: Context) : SQLiteOpenHelper(
        context,
        DATABASE,
        null,
        1,
        DatabaseErrorHandler {
            /**
             * Replaces the default handler, which deletes a corrupt database file, with one that
             * throws instead.
             */
            throw SQLiteDatabaseCorruptException("Location reminder storage is corrupt.")
        }
    ) {
        override fun onConfigure(db: SQLiteDatabase) {
            // Makes SQLite sync to disk fully at each commit.
            db.execSQL("PRAGMA synchronous=FULL")
        }

        override fun onCreate(db: SQLiteDatabase) {
            // The CHECK constraint keeps each table to at most the single row with id 1.
            db.execSQL("CREATE TABLE state (id INTEGER PRIMARY KEY CHECK (id = 1), json TEXT NOT NULL)")
            db.execSQL("CREATE TABLE authority (id INTEGER PRIMARY KEY CHECK (id = 1))")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Only version 1 exists, so any version change fails rather than migrating.
            throw IllegalStateException("Unsupported location reminder storage version.")
        }
    }
}
