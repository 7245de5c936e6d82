/*
 * Returns key of the item at a numeric index; non-Number arguments throw.
 */
package online.telderia.floravivo

private class ItemKeyLambda(val key: (Any) -> Any, val items: List<Any>) : (Any?) -> Any? {
    override fun invoke(n: Any?): Any? {
        val index = (n as Number).toInt()
        return key(items[index])
    }
}
