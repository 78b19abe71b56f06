/*
 * Turns a list index into the content type of the history entry there, for index-based
 * LazyListScope.items.
 */
package cn.galnevia.app.ui.map

import cn.galnevia.app.data.SearchHistory

/** LazyListScope.items 的显式函数实现 — 与 items 默认行为等价 */
internal class HistoryItemContentType(
    private val contentType: (SearchHistory.Entry) -> Any?,
    private val items: List<SearchHistory.Entry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
