/*
 * Maps an index to its card's key; an out-of-range index throws.
 */
package cn.galnevia.app.ui.map

// 按下标返回卡片的 key。
internal class HomeCardRowItemKey(
    private val key: (HomeCardModel) -> Any,
    private val items: List<HomeCardModel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
