/*
 * Keeps every pending ride action in one saveable state holder and turns each set field into its
 * dialog, sheet or launcher. rememberRideActions bundles that state with a coroutine scope, the
 * context, a login callback and an event listener into a handle. RideActionsHost reads the
 * handle's state and composes one surface per non-null or true field. Each dismiss or confirm
 * clears its own field, which closes the surface. Network work runs in the handle's scope and
 * reports back through the events, a notice field or a toast.
 */
package cn.galnevia.app.ui.rides

import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.ReportBody
import cn.galnevia.app.ui.common.ReportReasonDialog
import cn.galnevia.app.ui.common.UserReportDialog
import cn.galnevia.app.ui.nav.NaviLauncher
import cn.galnevia.app.ui.rally.RallyCopy
import cn.galnevia.app.ui.share.RideShareContent

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * 创建一组骑行动作; 返回的句柄交给 [RideActionsHost] 统一渲染结果(对话框/底部页)。
 * 句柄持有的状态用 [rememberSaveable] 保存, 配置变更重建时不会丢失。
 */
@Composable
fun rememberRideActions(onNeedLogin: () -> Unit, events: RideActionEvents): RideActionsHandle {
    // The Saver lets these fields survive configuration changes, so an open dialog reappears after
    // recreation instead of being lost.
    val state = rememberSaveable(saver = RideActionsState.Saver) { RideActionsState() }
    // Jobs launched from this scope are cancelled when the caller leaves composition, which is why
    // the catch blocks below rethrow cancellation.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    return RideActionsHandle(state, scope, context, onNeedLogin, events)
}

/**
 * 约骑动作结果的宿主:渲染句柄登记到的全部动作结果。
 */
@Composable
fun RideActionsHost(h: RideActionsHandle) {
    val state = h.state
    // Each field is checked on its own, so nothing here stops two surfaces from being composed at
    // the same time.
    state.navPlan?.let { plan ->
        NaviLauncher(plan = plan, onDone = remember(state) { { state.navPlan = null } })
    }
    state.linking?.let { linking ->
        RouteLinkSheet(
            target = RouteLinkTarget.Ride(linking.id, linking.routeId, linking.meetLat, linking.meetLon),
            onDismiss = remember(state) { { state.linking = null } },
            // 绑定变更后通知约骑已更新
            onPicked = remember(h) { { _, _ -> h.events.onChanged() } },
        )
    }
    // Dismiss and success both clear createPrefill with creating, so reopening the dialog later
    // starts without stale prefilled values.
    if (state.creating) {
        CreateRideDialog(
            onDismiss = remember(state) {
                { state.creating = false; state.createPrefill = null }
            },
            onCreated = remember(state, h) {
                {
                    state.creating = false
                    state.createPrefill = null
                    h.events.onChanged()
                }
            },
            prefill = state.createPrefill,
        )
    }
    state.deleting?.let { ride ->
        RideDeleteConfirmDialog(
            onDismiss = remember(state) { { state.deleting = null } },
            onConfirm = remember(state, h, ride) {
                {
                    // The field is cleared before the request starts, so the dialog closes at
                    // once; the captured ride still supplies the id.
                    state.deleting = null
                    h.scope.launch {
                        try {
                            Api.service.deleteRide(ride.id)
                            h.events.onDeleted(ride.id)
                        } catch (ce: CancellationException) {
                            // Cancellation is rethrown so a job stopped by leaving composition
                            // does not surface as a delete failure notice.
                            throw ce
                        } catch (e: Exception) {
                            // Any other error is turned into notice text, which the notice dialog
                            // below then shows.
                            state.notice = rideDeleteFailureText(e)
                        }
                    }
                }
            },
        )
    }
    // The notice is shared by delete failures and coordinate fill results; only one message is
    // held, so a newer one replaces an unread one.
    state.notice?.let { notice ->
        RideNoticeDialog(
            text = notice,
            onDismiss = remember(state) { { state.notice = null } },
        )
    }
    state.filling?.let { ride ->
        RidePointPicker(
            title = if (ride.isMeet) "补上集合点坐标" else "补上目的地坐标",
            onDismiss = remember(state) { { state.filling = null } },
            onConfirm = remember(state, h, ride) {
                { lat: Double, lon: Double, _: String ->
                    state.filling = null
                    h.scope.launch {
                        // Whatever text fillRideCoords returns becomes the notice, and onChanged
                        // runs after it returns so the caller can refresh the ride.
                        state.notice = fillRideCoords(ride, lat, lon)
                        h.events.onChanged()
                    }
                }
            },
            // 输入变化不处理
            remember { { _: String -> } },
            placeholder = if (ride.isMeet) "搜集合点(如:临安城东加油站)" else "搜目的地(如:千岛湖码头)",
            prefillName = ride.name,
            prefillReason = RallyCopy.fillNote(ride.name),
            emptyNameError = RallyCopy::fillEmpty,
            true,
        )
    }
    // 分享底部页; skipPartiallyExpanded 直接全展开
    state.sharing?.let { ride ->
        ModalBottomSheet(
            onDismissRequest = remember(state) { { state.sharing = null } },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            // Both the sheet's own dismiss and the content's close action clear sharing, so either
            // path removes the sheet.
            RideShareContent(ride = ride, onDismiss = remember(state) { { state.sharing = null } })
        }
    }
    // 举报约伴: 提交原因与昵称, 结果以 toast 提示
    state.reporting?.let { ride ->
        ReportReasonDialog(
            targetLabel = "举报该约伴",
            onDismiss = remember(state) { { state.reporting = null } },
            onConfirm = remember(state, h, ride) {
                { reason: String ->
                    state.reporting = null
                    h.scope.launch {
                        // Any thrown error other than cancellation counts as a failed report. The result only chooses
                        // which toast text is shown.
                        val ok = runCatching {
                            Api.service.reportRide(
                                ride.id,
                                ReportBody(reason, nickname = ProfileStore.nickname),
                            )
                        }.onFailure { if (it is CancellationException) throw it }.isSuccess
                        h.toast(if (ok) "已收到举报,感谢反馈" else "举报失败,请稍后再试")
                    }
                }
            },
        )
    }
    // The handle's scope is passed in, so any request the dialog launches is cancelled together
    // with the other ride actions.
    state.reportingUser?.let { user ->
        UserReportDialog(
            userId = user,
            scope = h.scope,
            onDismiss = remember(state) { { state.reportingUser = null } },
        )
    }
}
