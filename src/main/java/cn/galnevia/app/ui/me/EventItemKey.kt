/*
 * Gives each lazy-list index a key by passing the index and its item to key.
 */
package cn.galnevia.app.ui.me

internal class EventItemKey(private val key: (Int, String) -> Any, private val items: List<String>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
