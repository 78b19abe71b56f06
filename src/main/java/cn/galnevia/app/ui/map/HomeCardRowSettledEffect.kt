/*
 * When a scroll ends after a user drag, clears the flag and reports the id of the card the row
 * rests on. Reading cardsNow and settledNow at call time uses the latest list and callback.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// 用户滚动停止后，通知停留位置对应的卡片。
internal class HomeCardRowSettledEffect(
    private val state: LazyListState,
    private val userScrolling: MutableState<Boolean>,
    private val cardsNow: State<List<HomeCardModel>>,
    private val settledNow: State<(String) -> Unit>,
) : suspend (Boolean) -> Unit {
    override suspend fun invoke(scrolling: Boolean) {
        // Skips scrolls still running and scrolls with no preceding drag Start.
        if (scrolling || !userScrolling.value) return
        // Cleared before reporting, so each drag yields at most one report.
        userScrolling.value = false
        val items = cardsNow.value
        if (items.isEmpty()) return
        // 已滚到末尾时取最后一张，否则取第一张可见卡片。
        val edge = if (state.canScrollForward) {
            state.firstVisibleItemIndex
        } else {
            items.lastIndex
        }
        // coerceIn keeps a stale index in range: index 5 with three cards reports card 2.
        settledNow.value.invoke(items[edge.coerceIn(0, items.lastIndex)].id)
    }
}
