/*
 * Turns an item-to-key function into a key lookup by index over a fixed items list.
 */
package cn.galnevia.app.ui.clubs

class ClubCityItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    /**
     * idx must lie within items, or the list lookup throws.
     */
    override operator fun invoke(idx: Int): Any = key(items[idx])
}
