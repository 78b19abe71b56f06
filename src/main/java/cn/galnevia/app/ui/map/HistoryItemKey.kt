/*
 * Turns a list index into the key of the history entry there. The key lambda's type rules out
 * null.
 */
package cn.galnevia.app.ui.map

import cn.galnevia.app.data.SearchHistory

/** LazyListScope.items 的显式函数实现 — 与 items 默认行为等价 */
internal class HistoryItemKey(
    private val key: (item: SearchHistory.Entry) -> Any,
    private val items: List<SearchHistory.Entry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
