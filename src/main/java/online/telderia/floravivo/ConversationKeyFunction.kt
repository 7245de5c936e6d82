package online.telderia.floravivo

/** Maps a list index to the key of the turn at that index. */
internal class ConversationKeyFunction(
    private val key: (Turn) -> Any,
    private val items: List<Turn>,
) : (Int) -> Any {
    /**
     * index must be within items, or items[index] throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
