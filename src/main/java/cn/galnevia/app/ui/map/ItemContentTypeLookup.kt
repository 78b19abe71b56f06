/*
 * Maps a list index to the content type of items[index].
 */
package cn.galnevia.app.ui.map

internal class ItemContentTypeLookup(private val items: List<Any?>, private val contentType: (Any?) -> Any?) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
