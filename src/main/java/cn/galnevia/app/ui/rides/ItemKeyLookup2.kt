/*
 * Maps a list index to the key function's result for items[index].
 */
package cn.galnevia.app.ui.rides

private class ItemKeyLookup2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
