/*
 * Maps a list index to the contentType function's result for items[index], which may be null.
 */
package cn.galnevia.app.ui.rides

private class ItemTypeLookup2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
