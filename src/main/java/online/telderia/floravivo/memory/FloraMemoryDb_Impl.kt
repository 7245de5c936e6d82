/*
 * Implements the Room database for FloraMemoryDb: it creates, checks and tracks three tables
 * (facts, episodes, people) plus an FTS4 full-text index over fact text that is kept in step by
 * triggers. Room asks createOpenDelegate for a delegate when the database opens. That delegate
 * builds the tables on a fresh file, removes and restores the FTS triggers around migrations, and
 * compares the live schema with the expected one. The invalidation tracker and clearAllTables name
 * the same four tables. The single MemoryDao is built lazily and shared.
 */
package online.telderia.floravivo.memory

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.FtsTableInfo
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class FloraMemoryDb_Impl : FloraMemoryDb() {
  /**
   * Built on the first memoryDao() call and reused after that; Kotlin's default lazy is
   * synchronized, so threads racing on that first call still get one instance.
   */
  private val _memoryDao: Lazy<MemoryDao> = lazy {
    MemoryDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version is 2. The first hash string is the same value that createAllTables writes
    // into room_master_table, and Room compares the stored value against it on open, so the two
    // literals must change together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "7eb7d0d6ac06adc996ace9506ab77af1", "e46e648f22f0b6c9489bfbc199110848") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // person, lastUsedAt and useCount carry defaults ('' and 0), so an insert that leaves them
        // out still meets NOT NULL; id is a text primary key, so two rows cannot share one id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `facts` (`id` TEXT NOT NULL, `text` TEXT NOT NULL, `kind` TEXT NOT NULL, `importance` INTEGER NOT NULL, `source` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `normalizedKey` TEXT NOT NULL, `syncedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `person` TEXT NOT NULL DEFAULT '', `lastUsedAt` INTEGER NOT NULL DEFAULT 0, `useCount` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        // External-content FTS4: facts_fts holds only the index and reads text from facts by
        // matching docid to the facts rowid, so it is never filled on its own and depends on the
        // triggers below.
        connection.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `facts_fts` USING FTS4(`text` TEXT NOT NULL, content=`facts`)")
        // The BEFORE triggers remove the old index entry while the old row still exists, and the
        // AFTER triggers add the new text. For example, changing fact rowid 5 from "a" to "b"
        // deletes docid 5 first, then inserts docid 5 with "b".
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_facts_fts_BEFORE_UPDATE BEFORE UPDATE ON `facts` BEGIN DELETE FROM `facts_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_facts_fts_BEFORE_DELETE BEFORE DELETE ON `facts` BEGIN DELETE FROM `facts_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_facts_fts_AFTER_UPDATE AFTER UPDATE ON `facts` BEGIN INSERT INTO `facts_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_facts_fts_AFTER_INSERT AFTER INSERT ON `facts` BEGIN INSERT INTO `facts_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `episodes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `at` INTEGER NOT NULL, `person` TEXT NOT NULL, `userText` TEXT NOT NULL, `replyText` TEXT NOT NULL, `source` TEXT NOT NULL)")
        // Non-unique index on at; onValidateSchema expects exactly this name, column and ascending
        // order.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_episodes_at` ON `episodes` (`at`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `people` (`key` TEXT NOT NULL, `displayName` TEXT NOT NULL, `firstSeen` INTEGER NOT NULL, `lastSeen` INTEGER NOT NULL, `timesTalked` INTEGER NOT NULL, `note` TEXT NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Row id 42 holds the identity hash, and INSERT OR REPLACE keeps it a single row across
        // repeated runs.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7eb7d0d6ac06adc996ace9506ab77af1')")
      }

      // room_master_table is left in place; SQLite drops the facts triggers together with their
      // table.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `facts`")
        connection.execSQL("DROP TABLE IF EXISTS `facts_fts`")
        connection.execSQL("DROP TABLE IF EXISTS `episodes`")
        connection.execSQL("DROP TABLE IF EXISTS `people`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open so that change tracking is in place before any query observes these
        // tables.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // The sync triggers are removed before migration statements run, so rewriting facts does
        // not push index writes through a schema that is still changing; onPostMigrate puts them
        // back.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
        // These four statements must stay identical to those in createAllTables, or a migrated
        // database would keep the index in sync differently from a fresh one.
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_facts_fts_BEFORE_UPDATE BEFORE UPDATE ON `facts` BEGIN DELETE FROM `facts_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_facts_fts_BEFORE_DELETE BEFORE DELETE ON `facts` BEGIN DELETE FROM `facts_fts` WHERE `docid`=OLD.`rowid`; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_facts_fts_AFTER_UPDATE AFTER UPDATE ON `facts` BEGIN INSERT INTO `facts_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_facts_fts_AFTER_INSERT AFTER INSERT ON `facts` BEGIN INSERT INTO `facts_fts`(`docid`, `text`) VALUES (NEW.`rowid`, NEW.`text`); END")
      }

      // Checks facts, facts_fts, episodes and people in that order against the live database and
      // returns on the first mismatch, with expected and found shapes in the message.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsFacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, declared type, not-null, position in the primary key (1 is the first
        // key column, 0 is not a key) and default SQL text.
        _columnsFacts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFacts.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFacts.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFacts.put("importance", TableInfo.Column("importance", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFacts.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFacts.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFacts.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFacts.put("normalizedKey", TableInfo.Column("normalizedKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFacts.put("syncedAt", TableInfo.Column("syncedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFacts.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Default texts such as "''" and "0" must match the DDL defaults above, because TableInfo
        // equality also compares them.
        _columnsFacts.put("person", TableInfo.Column("person", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsFacts.put("lastUsedAt", TableInfo.Column("lastUsedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsFacts.put("useCount", TableInfo.Column("useCount", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFacts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFacts: TableInfo = TableInfo("facts", _columnsFacts, _foreignKeysFacts, _indicesFacts)
        // TableInfo.read loads the real columns, foreign keys and indices of the table from the
        // open connection.
        val _existingFacts: TableInfo = TableInfo.read(connection, "facts")
        if (!_infoFacts.equals(_existingFacts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |facts(online.telderia.floravivo.memory.Fact).
              | Expected:
              |""".trimMargin() + _infoFacts + """
              |
              | Found:
              |""".trimMargin() + _existingFacts)
        }
        val _columnsFactsFts: MutableSet<String> = mutableSetOf()
        _columnsFactsFts.add("text")
        // The expected SQL repeats the CREATE VIRTUAL TABLE statement, so FtsTableInfo can compare
        // both the column set and the FTS options such as content=`facts`.
        val _infoFactsFts: FtsTableInfo = FtsTableInfo("facts_fts", _columnsFactsFts, "CREATE VIRTUAL TABLE IF NOT EXISTS `facts_fts` USING FTS4(`text` TEXT NOT NULL, content=`facts`)")
        val _existingFactsFts: FtsTableInfo = FtsTableInfo.read(connection, "facts_fts")
        if (!_infoFactsFts.equals(_existingFactsFts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |facts_fts(online.telderia.floravivo.memory.FactFts).
              | Expected:
              |""".trimMargin() + _infoFactsFts + """
              |
              | Found:
              |""".trimMargin() + _existingFactsFts)
        }
        val _columnsEpisodes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEpisodes.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("person", TableInfo.Column("person", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("userText", TableInfo.Column("userText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("replyText", TableInfo.Column("replyText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpisodes.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEpisodes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEpisodes: MutableSet<TableInfo.Index> = mutableSetOf()
        // Expected as non-unique on at, ascending, matching the CREATE INDEX statement.
        _indicesEpisodes.add(TableInfo.Index("index_episodes_at", false, listOf("at"), listOf("ASC")))
        val _infoEpisodes: TableInfo = TableInfo("episodes", _columnsEpisodes, _foreignKeysEpisodes, _indicesEpisodes)
        val _existingEpisodes: TableInfo = TableInfo.read(connection, "episodes")
        if (!_infoEpisodes.equals(_existingEpisodes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |episodes(online.telderia.floravivo.memory.Episode).
              | Expected:
              |""".trimMargin() + _infoEpisodes + """
              |
              | Found:
              |""".trimMargin() + _existingEpisodes)
        }
        val _columnsPeople: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPeople.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeople.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeople.put("firstSeen", TableInfo.Column("firstSeen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeople.put("lastSeen", TableInfo.Column("lastSeen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeople.put("timesTalked", TableInfo.Column("timesTalked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeople.put("note", TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPeople: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPeople: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPeople: TableInfo = TableInfo("people", _columnsPeople, _foreignKeysPeople, _indicesPeople)
        val _existingPeople: TableInfo = TableInfo.read(connection, "people")
        if (!_infoPeople.equals(_existingPeople)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |people(online.telderia.floravivo.memory.Person).
              | Expected:
              |""".trimMargin() + _infoPeople + """
              |
              | Found:
              |""".trimMargin() + _existingPeople)
        }
        // Reached only after all four tables have matched.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Maps the FTS table to its content table, so watching facts_fts is tracked through changes to
    // facts; SQLite cannot attach triggers to a virtual table.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    _shadowTablesMap.put("facts_fts", "facts")
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Every table that can be observed is listed here, the FTS table included.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "facts", "facts_fts", "episodes", "people")
  }

  public override fun clearAllTables() {
    // Deletes the rows of all four tables through the Room base class; no foreign keys are
    // declared on any of them.
    super.performClear(false, "facts", "facts_fts", "episodes", "people")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Registers the converters that MemoryDao_Impl reports as required, so Room can check that
    // each one was supplied when the database was built.
    _typeConvertersMap.put(MemoryDao::class, MemoryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Empty: this database declares no auto-migration specs.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    // Empty list: no auto-migrations are generated, so the only schema changes are the ones
    // supplied to the builder.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the single shared instance from the lazy field.
   */
  public override fun memoryDao(): MemoryDao = _memoryDao.value
}
