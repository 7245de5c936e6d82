package online.telderia.floravivo.memory

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One episodic memory = one stored exchange. */
@Entity(tableName = "episodes", indices = [Index("at")])
data class Episode(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val at: Long,
    val person: String,
    val userText: String,
    val replyText: String,
    val source: String,
)
