/*
 * Maps a list index to the key of that item.
 */
package cn.galnevia.app.ui.rides

private class RidesItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
