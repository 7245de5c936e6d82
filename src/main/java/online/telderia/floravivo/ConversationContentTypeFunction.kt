/*
 * Turns a per-turn content-type lambda into an index lookup over the given turns.
 */
package online.telderia.floravivo

internal class ConversationContentTypeFunction(
    private val contentType: (Turn) -> Any?,
    private val items: List<Turn>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
