package online.telderia.floravivo

/**
 * One provider row as shown on the providers screen.
 */
data class ProviderUi(
    val id: String,
    val label: String,
    val keyUrl: String,
    val keyHint: String,
    val hasKey: Boolean,
    val masked: String,
    val model: String,
    val custom: Boolean = false,
    val untested: Boolean = false,
    val base: String = "",
    val subscription: Boolean = false,
    val first: Boolean = false,
    val status: String = "",
    val sessionRevision: Long = 0L,
)
