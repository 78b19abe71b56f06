package cn.galnevia.app.ui.rally

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.BlockBody
import cn.galnevia.app.data.RallyKickBody
import cn.galnevia.app.data.RallyLocalStore
import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.data.ReportBody
import cn.galnevia.app.navi.NaviCompanion
import cn.galnevia.app.navi.SegmentPlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RallyViewModel(
    val rideId: String,
    private val canned: RallySnapshot?,
    private val scope: CoroutineScope,
) {
    enum class RallyNavIntent { MEET, ROUTE, END }

    /** A single-segment plan from [pt] straight to the rally's end: navEnd first,
     *  otherwise the highest-seq waypoint of the linked route. */
    private suspend fun endPlan(snap: RallySnapshot, pt: AiPlanPt): SegmentPlan? {
        val end = snap.endPoint?.takeUnless { it.isBlank() } ?: "终点"
        // navEnd wins over the route, so no route request is made when it is set.
        snap.navEnd?.let { (lat, lon) ->
            return SegmentPlan.single(
                pt, AiPlanPt(lat, lon, end),
                "直奔终点,整条一次跑完",
            )
        }
        val rid = snap.routeId?.takeUnless { it.isBlank() } ?: run {
            showToast("这支队没有终点坐标,导航不过去 —— 发起人补上目的地或关联路线后会自动出现。", ToastKind.FAILURE)
            return null
        }
        // The highest-seq waypoint counts as the end. Null or empty waypoints end in the same
        // failure toast.
        return Api.service.routeDetail(rid).waypoints?.maxByOrNull { it.seq }?.let {
            SegmentPlan.single(
                pt, AiPlanPt(it.lat, it.lon, it.name ?: end),
                "直奔终点,整条一次跑完",
            )
        } ?: run {
            showToast("这支队没有终点坐标,导航不过去 —— 发起人补上目的地或关联路线后会自动出现。", ToastKind.FAILURE)
            null
        }
    }

    /** Replaces the plan's last point with the snapshot's finalEnd, labelled with
     *  the end point name. */
    private fun SegmentPlan.movedToFinalEnd(snap: RallySnapshot): SegmentPlan {
        val fe = snap.finalEnd ?: return this
        if (points.isEmpty()) return this
        val label = snap.endPoint?.takeUnless { it.isBlank() } ?: "终点"
        // Only the last point moves: [A, B, C] becomes [A, B, finalEnd].
        return copy(points = points.dropLast(1) + AiPlanPt(fe.first, fe.second, label))
    }

    /** Once the ride has departed and I'm riding on a visible screen with no
     *  navigation running or pending, opens route navigation once per departure. */
    private fun maybeAutoNavOnDeparture(snap: RallySnapshot) {
        if (canned != null) return // canned snapshots never trigger navigation
        val departedAt = snap.departedAt ?: return
        // Any running, prepared or pending navigation takes priority over the automatic one.
        if (snap.myRideState == "riding" && isVisible() &&
            !NaviCompanion.navigating && navPlan == null && !navPreparing && navIntent == null &&
            !RallyLocalStore.autoNavDone(rideId, departedAt)
        ) {
            // Marked before setting the intent so later snapshots with the same departedAt don't
            // fire again. A new departedAt counts as a new departure.
            RallyLocalStore.markAutoNavDone(rideId, departedAt)
            showToast("队伍出发了 —— 正在进入导航。", ToastKind.SUCCESS)
            navIntent = RallyNavIntent.ROUTE
        }
    }

    /** My member entry's isInitiator first, falling back to canOpen. */
    val isOwner: Boolean
        get() = snapshot?.members?.firstOrNull { it.userId == meUserId }?.isInitiator
            ?: snapshot?.canOpen
            ?: false

    // ---- Block ----

    /** Blocks a member, then refreshes immediately. */
    fun block(userId: String) = action("操作失败,请稍后再试") {
        // The name is read before blocking and refreshing, while the member is still in the
        // snapshot.
        val name = snapshot?.members?.firstOrNull { it.userId == userId }?.nickname?.takeUnless { it.isBlank() } ?: "这位队友"
        Api.service.blockUser(BlockBody(userId))
        showToast("已拉黑「$name」。他的路线、约伴对你不再显示,你们在集结里也互相隐形。", ToastKind.SUCCESS)
        poll(first = true)
    }

    /** Reports a member with the given reason. */
    fun reportUser(userId: String, reason: String) = action("举报失败,请稍后再试") {
        Api.service.reportUser(ReportBody(userId, reason))
        showToast("已提交举报,感谢反馈。", ToastKind.SUCCESS)
    }

    // ---- Initiator removes a member ----

    fun kick(userId: String) = action("移出失败,请稍后重试") {
        // A null ack means the kick failed, so no refresh follows.
        if (ack(Api.service.rallyKick(rideId, RallyKickBody(userId))) == null) return@action
        poll(first = true) // refresh immediately
    }

    // ---- Stop sharing ----------------------------------

    /** Leaves the rally: clears the auto-open marker first, and the leave itself
     *  runs to completion even if the caller is cancelled. */
    fun stopSharing() = scope.launch {
        // Ignored while another leave is in flight, so repeated taps send one request.
        if (busy) return@launch
        busy = true
        // The auto-open marker is cleared before the network call, so it stays cleared even if the
        // leave fails.
        RallyLocalStore.clearAutoOpened(rideId)
        autoOpened = false
        try {
            // NonCancellable lets the leave request finish even if the launching scope is
            // cancelled mid-call, and the finally still clears busy.
            withContext(NonCancellable) {
                ack(Api.service.rallyLeave(rideId))
            }
        } finally {
            busy = false
        }
    }

    /** Stops sharing from the riding screen, then leaves riding mode. */
    fun stopSharingFromRiding() = scope.launch {
        // join() keeps riding mode on until the leave has finished or was skipped as busy.
        stopSharing().join()
        ridingMode = false
    }

    var ridingMode by mutableStateOf(false)
    var ridingAlert by mutableStateOf("")
        private set
}
