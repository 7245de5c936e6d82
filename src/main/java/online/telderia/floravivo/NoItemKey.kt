/*
 * Ignores its argument and returns null for every item key.
 */
package online.telderia.floravivo

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(n: Any?): Any? = null
}
