package online.telderia.floravivo.memory

import androidx.room.Entity
import androidx.room.Fts4

/** The full-text index over [Fact.text]; rows live in `facts`, this table holds only the index. */
@Fts4(contentEntity = Fact::class)
@Entity(tableName = "facts_fts")
data class FactFts(val text: String)
