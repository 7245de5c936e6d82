package online.telderia.floravivo.memory

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A person the owner has mentioned, kept beside the list of notes.
 */
@Entity(tableName = "people")
data class Person(
    @PrimaryKey val key: String,
    val displayName: String,
    val firstSeen: Long,
    val lastSeen: Long,
    val timesTalked: Int,
    val note: String,
)
