/*
 * Maps a list index to the content type of the item at that index.
 */
package cn.galnevia.app.ui.clubs

private class ClubSearchContentTypeAt<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
