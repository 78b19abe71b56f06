/*
 * Turns an item-to-content-type function into a lookup by index over a fixed items list.
 */
package cn.galnevia.app.ui.clubs

class ClubCityItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override operator fun invoke(idx: Int): Any? = contentType(items[idx])
}
