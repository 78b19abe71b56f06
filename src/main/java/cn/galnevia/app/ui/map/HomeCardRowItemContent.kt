/*
 * Item content for a lazy card row: looks up the card at the given index and draws it as a
 * HomeRouteCard, marked selected when its id equals selectedId.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

// 创建单张卡片。
internal class HomeCardRowItemContent(
    private val items: List<HomeCardModel>,
    private val selectedId: String,
    private val cardWidth: Dp,
    private val onTap: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val card = items[index]
        // A tap passes the card's id, not its index, to onTap.
        HomeRouteCard(
            model = card,
            selected = card.id == selectedId,
            width = cardWidth,
            onClick = { onTap(card.id) },
        )
    }
}
