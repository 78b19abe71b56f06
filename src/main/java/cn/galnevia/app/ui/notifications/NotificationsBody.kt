/*
 * Renders the notifications screen body inside a Box, picking one of five displays from a
 * NotifState: a centered spinner, a login prompt, an error with retry, an empty message, or a
 * scrolling list. Each list row wraps NotificationRow in SwipeToDelete, and its tap target comes
 * from openTargetOf and the three open callbacks.
 */
package cn.galnevia.app.ui.notifications

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.AppNotification
import cn.galnevia.app.ui.common.EmptyState
import cn.galnevia.app.ui.common.ErrorState
import cn.galnevia.app.ui.common.WtEmptyArt
import cn.galnevia.app.ui.common.wtMaxContentWidth
import cn.galnevia.app.ui.theme.AppColors

/**
 * 通知列表主体:按状态分派到五档之一。
 *
 * 未登录给登录入口;有数据时出错仍保留列表。
 */
@Composable
internal fun BoxScope.NotificationsBody(
    state: NotifState,
    onLogin: () -> Unit,
    onRetry: () -> Unit,
    onDelete: (AppNotification) -> Unit,
    onOpenRoute: (String) -> Unit,
    onOpenRide: (String) -> Unit,
    onOpenClub: (String) -> Unit,
) {
    // Branches are tested in order and the first match wins, so loading while items are already
    // present falls through to the list.
    when {
        state.loading && state.items.isEmpty() -> CircularProgressIndicator(
            Modifier.align(Alignment.Center), color = AppColors.brand)
        // Only reached when not in the empty-loading case, and it comes before the error checks.
        state.loggedOut -> EmptyState(
            art = WtEmptyArt.MESSAGE,
            title = "登录后接收消息",
            body = "复刻 / 打卡 / 评论 / 审核结果都会在这里通知你",
            actionLabel = "去登录", onAction = onLogin,
        )
        // An error with items still present skips this branch and keeps showing the list.
        state.error != null && state.items.isEmpty() -> ErrorState(state.error!!, true, onRetry = { onRetry() })
        state.items.isEmpty() -> EmptyState(
            art = WtEmptyArt.MESSAGE,
            title = "还没有消息",
            body = "别人打卡、复刻你的路线时会在这里通知你",
        )
        else -> LazyColumn(
            modifier = Modifier.fillMaxSize().wtMaxContentWidth(640.dp),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by id keeps each row's swipe state attached to its notification when items
            // are removed or reordered.
            items(state.items, key = { it.id }) { n ->
                SwipeToDelete(onDelete = { onDelete(n) }) {
                    NotificationRow(n, openTargetOf(n, onOpenRoute, onOpenRide, onOpenClub))
                }
            }
        }
    }
}
