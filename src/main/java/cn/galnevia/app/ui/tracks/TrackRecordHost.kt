/*
 * Hosts the track-recording tab as a back stack of RecRoute values, showing only the top entry
 * through a stack transition and scoping each screen's saved state by its saveKey. Screens get
 * callbacks that call push, pop or popToRecorder, which change the shared snapshot list and so
 * trigger recomposition. Back handling is on only while more than one entry remains, and closing
 * and route-detail sign-in are passed up to the caller.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList

import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.ui.common.WtBackHandler
import cn.galnevia.app.ui.common.WtStackTransition
import cn.galnevia.app.ui.detail.RouteDetailScreen
import cn.galnevia.app.ui.me.LoginScreen
import cn.galnevia.app.ui.me.MembershipScreen

/** 走线 tab 的栈容器，可预置起始栈。 */
@Composable
fun TrackRecordHost(
    onClose: () -> Unit,
    onNeedLogin: () -> Unit,
    initialStack: List<RecRoute> = listOf(RecRoute.Recorder),
    referencePolyline: String? = null,
) {
    // 走线入口的路由栈：预置栈先进栈；rememberSaveable 经 stackSaver 保存，进程重建后恢复。
    val stack = rememberSaveable(saver = RecRoute.stackSaver) {
        // The init lambda runs only when nothing was restored, so a restored stack takes the place
        // of initialStack. initialStack must hold at least one route, because the content reads
        // stack.last().
        mutableStateListOf<RecRoute>().apply { addAll(initialStack) }
    }
    val holder = rememberSaveableStateHolder()
    // For example, [Recorder, TripLog] has size 2, so back pops to Recorder; with one entry the
    // handler is disabled.
    val canPop = stack.size > 1
    WtBackHandler(enabled = canPop) { pop(stack, holder) }
    // 每条路由各自保存状态（切走再回来不重置），顶进栈的页面返回后底下原页状态还在。
    WtStackTransition(state = stack.last(), index = stack.size) { route ->
        holder.SaveableStateProvider(route.saveKey) {
            when (route) {
                RecRoute.Recorder ->
                    TrackRecordScreen(
                        onClose = onClose,
                        onOpenLog = { push(stack, RecRoute.TripLog) },
                        referencePolyline = referencePolyline,
                        onOpenMembership = { push(stack, RecRoute.Membership) },
                        onSignIn = { push(stack, RecRoute.Login) },
                    )
                RecRoute.TripLog ->
                    TripLogScreen(
                        onBack = { pop(stack, holder) },
                        onOpen = { push(stack, RecRoute.TrackDetail(it)) },
                        onRecord = { popToRecorder(stack, holder) },
                        // 账本 → 旅行报告
                        onOpenRideReport = { push(stack, RecRoute.RideReport) },
                    )
                RecRoute.RideReport ->
                    RideReportScreen(
                        onBack = { pop(stack, holder) },
                        onOpenTrackDetail = { push(stack, RecRoute.TrackDetail(it)) },
                        onRecordRide = { popToRecorder(stack, holder) },
                    )
                is RecRoute.TrackDetail ->
                    TrackDetailScreen(
                        id = route.id,
                        onBack = { pop(stack, holder) },
                        onOpenRoute = { push(stack, RecRoute.RouteDetail(it)) },
                    )
                is RecRoute.RouteDetail ->
                    RouteDetailScreen(
                        routeId = route.id,
                        onBack = { pop(stack, holder) },
                        // 需要登录时交给外层处理。
                        onNeedLogin = onNeedLogin,
                    )
                // LaunchedEffect(Unit) runs its refresh once each time this route enters
                // composition, not on every recomposition.
                RecRoute.Membership -> {
                    // 进页刷新 membership。
                    LaunchedEffect(Unit) { MembershipStore.refresh() }
                    val membership = MembershipStore.membership
                    MembershipScreen(
                        membership = membership,
                        isPaid = MembershipStore.isPaid,
                        onBack = { pop(stack, holder) },
                        onLogin = { push(stack, RecRoute.Login) },
                    )
                }
                // Login can be pushed from Recorder or from Membership, so popping returns to
                // whichever page pushed it.
                RecRoute.Login -> LoginScreen(onBack = { pop(stack, holder) })
            }
        }
    }
}

private fun push(stack: SnapshotStateList<RecRoute>, route: RecRoute) {
    // Nothing stops duplicates: opening the same TrackDetail twice leaves two entries with the
    // same saveKey, which is why pop checks before clearing state.
    stack += route
}

private fun pop(stack: SnapshotStateList<RecRoute>, holder: SaveableStateHolder) {
    // This guard keeps the bottom entry, so the stack never becomes empty and stack.last() stays
    // valid.
    if (stack.size <= 1) return
    val removed = stack.removeAt(stack.lastIndex)
    // 同一 saveKey 仍在栈里时不能 removeState(key)，否则还在用的 provider 会丢状态；
    // 栈里已无该 key 才清 state。
    if (stack.none { it.saveKey == removed.saveKey }) holder.removeState(removed.saveKey)
}

/** 弹回栈底，只留最底下一页。 */
private fun popToRecorder(stack: SnapshotStateList<RecRoute>, holder: SaveableStateHolder) {
    // For example, [Recorder, TripLog, TrackDetail(x)] takes two pops and clears each removed
    // key's state. This leaves the bottom route, which is whatever initialStack put first.
    while (stack.size > 1) pop(stack, holder)
}
