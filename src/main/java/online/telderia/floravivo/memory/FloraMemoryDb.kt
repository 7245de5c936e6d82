/*
 * Declares the Room database that holds facts, their full-text table, episodes and people at
 * schema version 2, and exposes a single DAO. The companion migration upgrades a version 1 file in
 * place. It adds three columns to facts and creates the episodes and people tables, and it takes
 * effect only when passed to the database builder.
 */
package online.telderia.floravivo.memory

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Baza pamięci Flory: fakty, epizody i osoby.
 */
@Database(
    entities = [Fact::class, FactFts::class, Episode::class, Person::class],
    version = 2,
    exportSchema = false,
)
abstract class FloraMemoryDb : RoomDatabase() {

    abstract fun memoryDao(): MemoryDao

    companion object {
        // nowe kolumny w facts oraz nowe tabele episodes i people
        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite requires a DEFAULT when ALTER TABLE adds a NOT NULL column. The '' and 0
                // values match Fact's constructor defaults, so existing rows read back with no
                // person and no usage.
                db.execSQL("ALTER TABLE `facts` ADD COLUMN `person` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `facts` ADD COLUMN `lastUsedAt` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `facts` ADD COLUMN `useCount` INTEGER NOT NULL DEFAULT 0")
                // Room checks the migrated schema when the database opens, so these column
                // definitions and index names must match the Episode and Person entities exactly.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `episodes` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`at` INTEGER NOT NULL, `person` TEXT NOT NULL, " +
                        "`userText` TEXT NOT NULL, `replyText` TEXT NOT NULL, " +
                        "`source` TEXT NOT NULL)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_episodes_at` ON `episodes` (`at`)")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `people` (" +
                        "`key` TEXT NOT NULL, `displayName` TEXT NOT NULL, " +
                        "`firstSeen` INTEGER NOT NULL, `lastSeen` INTEGER NOT NULL, " +
                        "`timesTalked` INTEGER NOT NULL, `note` TEXT NOT NULL, " +
                        "PRIMARY KEY(`key`))")
            }
        }
    }
}
