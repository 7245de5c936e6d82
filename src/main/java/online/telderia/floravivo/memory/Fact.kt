package online.telderia.floravivo.memory

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Trwały fakt, który Flora pamięta.
 *
 * kind to świadomie luźny String ("fact" domyślnie), nie enum.
 */
@Entity(tableName = "facts")
data class Fact(
    @PrimaryKey val id: String,
    val text: String,                   // to, co faktycznie pamięta
    val kind: String = "fact",
    val importance: Int = 1,
    val source: String = "user",
    val createdAt: Long,
    val updatedAt: Long,
    val normalizedKey: String,          // klucz do dedupe
    val syncedAt: Long = 0,
    val deleted: Boolean = false,
    val person: String = "",
    val lastUsedAt: Long = 0,
    val useCount: Int = 0
)
