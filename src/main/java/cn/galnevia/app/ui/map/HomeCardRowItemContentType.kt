/*
 * Adapts a per-card contentType function to the index-based form a lazy list takes.
 */
package cn.galnevia.app.ui.map

// 按下标返回卡片的 contentType。
internal class HomeCardRowItemContentType(
    private val contentType: (HomeCardModel) -> Any?,
    private val items: List<HomeCardModel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
