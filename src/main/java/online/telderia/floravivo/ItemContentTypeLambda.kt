/*
 * Converts a numeric index to contentType of the item at that index.
 */
package online.telderia.floravivo

private class ItemContentTypeLambda(val contentType: (Any) -> Any, val items: List<Any>) : (Any?) -> Any? {
    override fun invoke(n: Any?): Any? {
        val index = (n as Number).toInt()
        return contentType(items[index])
    }
}
