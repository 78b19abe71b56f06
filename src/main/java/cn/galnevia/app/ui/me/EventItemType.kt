/*
 * Gives every index a null content type after indexing into items.
 */
package cn.galnevia.app.ui.me

internal class EventItemType(private val items: List<String>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? { items[index]; return null }
}
