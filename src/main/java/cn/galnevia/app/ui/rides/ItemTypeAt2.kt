/*
 * Index-to-content-type adapter; an out-of-range index throws from the list.
 */
package cn.galnevia.app.ui.rides

class ItemTypeAt2(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
