package online.telderia.floravivo.memory

/**
 * A person the owner has mentioned, kept beside the list of notes.
 */
data class Person(
    val key: String,
    val displayName: String,
    val firstSeen: Long,
    val lastSeen: Long,
    val timesTalked: Int,
    val note: String,
)
