/*
 * Maps a list index to the key computed from items[index].
 */
package cn.galnevia.app.ui.map

internal class ItemKeyLookup(private val items: List<Any?>, private val key: (Any?) -> Any) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
