/*
 * Gives a lazy list its content type per index, returning null for every valid index.
 */
package cn.galnevia.app.ui.clubs

@Suppress("UNUSED_VARIABLE")
internal class IndexedItemType<T>(private val items: List<T>) : (Int) -> Any? {
    // 只做下标检查,所有行同一类型
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
