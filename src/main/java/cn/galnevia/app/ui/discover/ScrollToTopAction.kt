/*
 * Jumps the list to its first item only when takeScrollToTop returns true.
 */
package cn.galnevia.app.ui.discover

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTopAction(
    vm: DiscoverViewModel,
    listState: LazyListState,
) {
    if (vm.takeScrollToTop()) listState.scrollToItem(0)
}
