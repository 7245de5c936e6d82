package online.telderia.floravivo.memory

/** One episodic memory = one stored exchange. */
data class Episode(
    val id: Long = 0,
    val at: Long,
    val person: String,
    val userText: String,
    val replyText: String,
    val source: String,
)
