/*
 * Adapts a key function into a lookup by list index.
 */
package cn.galnevia.app.ui.rides

class ItemKeyAt2(private val key: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
