/*
 * Produces a lazy-list key for an index by passing that index and its item to key.
 */
package cn.galnevia.app.ui.clubs

internal class IndexedItemKey<T>(private val key: (Int, T) -> Any, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(index, item)
    }
}
