/*
 * Turns a list index into the key of the suggestion at that index.
 */
package cn.galnevia.app.ui.map

/** LazyListScope.items 的显式函数实现 — 与 items 默认行为等价 */
internal class SuggestionItemKey(
    private val key: (item: PoiSuggestion) -> Any,
    private val items: List<PoiSuggestion>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
