/*
 * Maps a list index to the key of the item at that index.
 */
package cn.galnevia.app.ui.clubs

private class ClubSearchKeyAt<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
