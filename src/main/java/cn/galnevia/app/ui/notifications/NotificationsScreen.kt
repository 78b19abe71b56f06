/*
 * Shows the signed-in account's notification centre as a list that can be pulled to refresh and
 * swiped to delete. NotificationsScreen reads the account id and the view model's state, then
 * hands plain values and callbacks to NotificationsContent. NotificationsHarness drives the same
 * content layer from a local list of canned items instead. Each row gets its icon from the
 * notification type and its click action from openTargetOf, which returns null when the row has no
 * target. The row's arrow and its clickability both follow that null check.
 */
package cn.galnevia.app.ui.notifications

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AltRoute
import androidx.compose.material.icons.filled.CallSplit
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SportsScore
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.galnevia.app.data.AppNotification
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.ui.common.EmptyState
import cn.galnevia.app.ui.common.ErrorState
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.rides.RideJoinIntent
import cn.galnevia.app.ui.theme.AppColors
import java.time.OffsetDateTime

/**
 * 消息中心:从 ViewModel 取当前账号的消息,账号变化时强制重新加载。
 */
@Composable
fun NotificationsScreen(
    onBack: (() -> Unit)? = null,
    onOpenRoute: (String) -> Unit = {},
    onOpenRide: (String) -> Unit = {},
    onOpenClub: (String) -> Unit = {},
    onMore: () -> Unit = {},
    onSettings: () -> Unit = {},
    onLogin: () -> Unit = {},
    vm: NotificationsViewModel = viewModel(),
) {
    // The same id is used to narrow the collected state and to key the reload effect below, so the
    // state shown and the load request refer to one account.
    val accountId = ProfileStore.accountId
    val state = vm.state.collectAsStateWithLifecycle().value.forAccount(accountId)
    val ctx = LocalContext.current
    // Keyed on accountId, so this runs on first composition and again whenever the id changes. It
    // is not re-run on ordinary recompositions.
    LaunchedEffect(accountId) { vm.load(true) }
    // Refresh calls load(true) while retry calls load() with no argument. Delete passes a message
    // callback so the view model's result text appears as a short toast.
    NotificationsContent(
        state = state,
        onBack = onBack,
        onOpenRoute = onOpenRoute,
        onOpenRide = onOpenRide,
        onOpenClub = onOpenClub,
        onMore = onMore,
        onSettings = onSettings,
        onLogin = onLogin,
        onRefresh = { vm.load(true) },
        onLoad = { vm.load() },
        onDelete = { n ->
            vm.delete(n) { msg -> Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
        },
    )
}

/**
 * 消息中心内容层:状态与回调全由入参提供,不依赖 ViewModel;
 * 支持下拉刷新与左滑删除。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NotificationsContent(
    state: NotifState,
    onBack: (() -> Unit)?,
    onOpenRoute: (String) -> Unit = {},
    onOpenRide: (String) -> Unit = {},
    onOpenClub: (String) -> Unit = {},
    onMore: () -> Unit = {},
    onSettings: () -> Unit = {},
    onLogin: () -> Unit = {},
    onRefresh: () -> Unit,
    onLoad: () -> Unit,
    onDelete: (AppNotification) -> Unit = {},
) {
    // 刷新失败但已有缓存数据时给短提示。
    val ctx = LocalContext.current
    // Keyed on the error value, so the toast shows once per new error rather than on every
    // recomposition. The same error arriving twice in a row does not toast again. With an empty
    // list the error is left to the body instead.
    LaunchedEffect(state.error) {
        if (state.error != null && state.items.isNotEmpty()) {
            Toast.makeText(ctx, "刷新失败,稍后再试", Toast.LENGTH_SHORT).show()
        }
    }
    Column(modifier = Modifier.fillMaxSize().background(AppColors.bg)) {
        // 顶部栏:右上角⚙进入设置。
        ScreenHeader(title = "消息", onBack = onBack) {
            // The settings action goes in the header's trailing slot; the back arrow depends only
            // on whether onBack is null.
            IconButton(onClick = onSettings) { NotificationsSettingsIcon() }
        }
        // 下拉刷新;已有数据时才显示刷新指示器。
        PullToRefreshBox(
            isRefreshing = state.loading && state.items.isNotEmpty(),
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // The spinner, login, error and empty screens only replace the list while it is empty;
            // retry calls load() without the force flag that pull-to-refresh passes.
            NotificationsBody(state, onLogin, onLoad, onDelete, onOpenRoute, onOpenRide, onOpenClub)
        }
    }
}

/**
 * 左滑(EndToStart)删除:滑过 40% 宽度即触发 onDelete;不支持右滑。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SwipeToDelete(onDelete: () -> Unit, content: @Composable () -> Unit) {
    // The swipe is accepted only when the target is EndToStart; any other target returns false and
    // the row springs back. onDelete runs inside this check, as the swipe is confirmed.
    val dismiss = rememberSwipeToDismissBoxState(
        confirmValueChange = { v ->
            if (v == SwipeToDismissBoxValue.EndToStart) {
                onDelete()
                true
            } else {
                false
            }
        },
        positionalThreshold = { it * 0.4f },
    )
    // Start-to-end dismissal is switched off here as well, so a right swipe never reaches the
    // confirm check.
    SwipeToDismissBox(
        state = dismiss,
        backgroundContent = { NotificationsDeleteBackground() },
        enableDismissFromStartToEnd = false,
    ) { content() }
}

/** 点击目标:route/ride/club 任一 id 非空才可点,全空返回 null = 纯展示。
 *  rally_invite 且有 rideId 时先登记 RideJoinIntent 再打开骑行;type 判断优先于 routeId。 */
internal fun openTargetOf(n: AppNotification, onOpenRoute: (String) -> Unit, onOpenRide: (String) -> Unit, onOpenClub: (String) -> Unit = {}): (() -> Unit)? {
    // Blank ids such as "" or "  " become null, so they never produce a click target.
    val routeId = n.routeId?.takeIf { it.isNotBlank() }
    val rideId = n.rideId?.takeIf { it.isNotBlank() }
    val clubId = n.clubId?.takeIf { it.isNotBlank() }
    // The first matching branch wins. For example, a "comment" with routeId "r1" and rideId "x"
    // opens the route, while a "rally_invite" with both ids opens the ride.
    return when {
        // RideJoinIntent.set runs only when the row is tapped, not when this function builds the
        // action. A rally_invite with no ride id falls through to the later branches.
        n.type == "rally_invite" && rideId != null -> ({
            // The intent is recorded before onOpenRide is called, so it is already set when
            // navigation is requested.
            RideJoinIntent.set(rideId, n.text)
            onOpenRide(rideId)
        })
        // `{ -> ... }` is a lambda with no parameters, which matches the () -> Unit return type.
        routeId != null -> { -> onOpenRoute(routeId) }
        rideId != null -> { -> onOpenRide(rideId) }
        clubId != null -> { -> onOpenClub(clubId) }
        else -> null
    }
}

/** 单条消息行:左 type 图标 + 正文 + 时间;未读蓝点;可跳转时右侧带箭头。 */
@Composable
internal fun NotificationRow(n: AppNotification, onOpen: (() -> Unit)?) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = AppColors.card) {
        // clickable comes before padding in the chain, so the padded margin is part of the tap
        // area too.
        Row(
            // 有跳转目标时整行可点
            modifier = (if (onOpen != null) Modifier.clickable(onClick = onOpen) else Modifier)
                .padding(12.dp),
        ) {
            // The icon is decorative (no content description); the text next to it carries the
            // meaning.
            Icon(iconFor(n.type), null, tint = AppColors.brand, modifier = Modifier.size(22.dp))
            Spacer(Modifier.size(10.dp))
            // weight(1f) lets the text column take the remaining width, which keeps the dot and
            // arrow at the right edge.
            Column(Modifier.weight(1f)) {
                Text(n.text, color = AppColors.ink, fontSize = 14.sp)
                Spacer(Modifier.size(2.dp))
                Text(Fmt.dateTime(n.createdAt), color = AppColors.sub, fontSize = 11.sp)
            }
            // The blue dot appears only for unread items. Read items show no marker.
            if (!n.isRead) {
                Spacer(Modifier.size(6.dp))
                Box(Modifier.size(8.dp).clip(CircleShape).background(AppColors.brand))
            }
            // The arrow is shown under the same condition that makes the row clickable.
            if (onOpen != null) {
                Spacer(Modifier.size(4.dp))
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = AppColors.sub, modifier = Modifier.size(18.dp))
            }
        }
    }
}

/** 按消息 type 选图标,未知类型用通用铃铛。 */
private fun iconFor(type: String): ImageVector = when (type) {
    "comment" -> Icons.AutoMirrored.Filled.Comment
    "replicate" -> Icons.Filled.AltRoute
    "checkin" -> Icons.Filled.CheckCircle
    "rally_ended" -> Icons.Filled.SportsScore
    "rally_watch_open" -> Icons.Filled.Visibility
    "rally_departed" -> Icons.Filled.Flag
    "rally_called_off" -> Icons.Filled.EventBusy
    "rally_detached" -> Icons.Filled.CallSplit
    "rally_final_end" -> Icons.Filled.PushPin
    "rally_invite" -> Icons.Filled.Tag
    "ride_interest" -> Icons.Filled.Group
    "rally_join" -> Icons.Filled.PersonAdd
    "rally_removed" -> Icons.Filled.PersonRemove
    "rally_transfer" -> Icons.Filled.SwapHoriz
    "moderation" -> Icons.Filled.Gavel
    "first_ride_revoked" -> Icons.Filled.SportsScore
    else -> Icons.Filled.Notifications
}

/** Harness 用的假数据:时间按调用时刻往前推若干小时。 */
private fun cannedNotifications(): List<AppNotification> {
    // Every time is taken from a single now, so the gaps between items stay exact. toString gives
    // an ISO-8601 offset timestamp, for example now minus 26 hours for n4.
    val now = OffsetDateTime.now()
    fun at(h: Long) = now.minusHours(h).toString()
    // The items are ordered newest first (1, 3, 4, 10, 20, 26 and 40 hours ago), and two are
    // already read so both row styles appear.
    return listOf(
        AppNotification(id = "n1", type = "moderation", text = "你的路线《大明山环线》未通过审核:起终点疑似住宅地址", routeId = "r1", createdAt = at(1)),
        AppNotification(id = "n2", type = "rally_departed", text = "《周六大明山》出发了,点开进入导航", rideId = "ride_demo", createdAt = at(3)),
        AppNotification(id = "n2b", type = "rally_called_off", text = "《周六大明山》的集结已结束,本次不会集合出发;要不要继续走由你自己决定,也可以另发一次约伴重新组队", rideId = "ride_demo", createdAt = at(4)),
        AppNotification(id = "n2c", type = "first_ride_revoked", text = "你在《临安三桥环线》的首骑已被撤销:轨迹是伪造的", routeId = "r2", createdAt = at(10)),
        AppNotification(id = "n3", type = "replicate", text = "阿杰 复刻了你的路线《临安三桥环线》", routeId = "r2", createdAt = at(20)),
        AppNotification(id = "n4", type = "comment", text = "老王 评论了你的路线《临安三桥环线》", routeId = "r2", isRead = true, createdAt = at(26)),
        AppNotification(id = "n5", type = "checkin", text = "小林 打卡了你的路线《大野鸡王》", routeId = "r3", isRead = true, createdAt = at(40)),
    )
}

/** 用内置假数据驱动的消息中心,不依赖 ViewModel。 */
@Composable
fun NotificationsHarness() {
    // remember keeps the list across recompositions. Because it is a state value, setting a new
    // list from onDelete recomposes the content.
    val items = remember { androidx.compose.runtime.mutableStateOf(cannedNotifications()) } // 本地态:可左滑删
    // Only items is set on NotifState, and refresh and load do nothing, so pull-to-refresh has no
    // effect here. Delete builds a new list without every entry that has the swiped id.
    NotificationsContent(
        state = NotifState(items = items.value),
        onBack = { },
        onRefresh = { },
        onLoad = { },
        onDelete = { n -> items.value = items.value.filterNot { it.id == n.id } },
    )
}
