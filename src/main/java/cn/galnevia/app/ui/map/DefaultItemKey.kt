package cn.galnevia.app.ui.map

/** LazyListScope.items 的显式函数实现 — 与 items 默认行为等价 */
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Null means no explicit key, so Compose identifies each item by its position in the list.
     */
    override fun invoke(item: Any?): Any? = null
}
