/*
 * Renders the trailing item of the discover list, which also triggers paging. Composing it asks
 * the view model for the next page. The loadMoreFailed flag in the shared state decides between a
 * spinner and a retry button.
 */
package cn.galnevia.app.ui.discover

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.galnevia.app.ui.theme.AppColors

/**
 * 探索页列表尾部加载占位项：加载中状态下显示进度指示器并在进入视图时触发 `loadMore`；加载失败时显示重试按钮。
 */
@Composable
fun LazyItemScope.DiscoverLoadingItem(state: State<DiscoverState>, vm: DiscoverViewModel) {
    // 列表长度或失败状态变化时重新执行；失败状态下不自动加载，等待用户点击重试
    LaunchedEffect(state.value.routes.size, state.value.loadMoreFailed) {
        // When routes.size changes while this item stays composed, the effect restarts and
        // requests another page.
        if (!state.value.loadMoreFailed) vm.loadMore()
    }
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        if (state.value.loadMoreFailed) {
            // While loadMoreFailed is true the effect stays idle, so only this tap, through
            // retryLoadMore, asks for the page again.
            TextButton(onClick = { vm.retryLoadMore() }) { Text("加载失败，点此重试") }
        } else {
            CircularProgressIndicator(Modifier.size(22.dp), color = AppColors.brand, strokeWidth = 2.dp)
        }
    }
}
