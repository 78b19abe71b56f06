package cn.galnevia.app.ui.map

/** LazyListScope.items 的显式函数实现 — 与 items 默认行为等价 */
internal object DefaultItemContentType : (Any?) -> Any? {
    /**
     * Null is still a valid content type, so all such items count as compatible.
     */
    override fun invoke(item: Any?): Any? = null
}
