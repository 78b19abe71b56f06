package cn.galnevia.app.ui.rally

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.LastFix
import cn.galnevia.app.data.RallyLocalStore
import cn.galnevia.app.data.RallyMember
import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.navi.NaviActivityHost
import cn.galnevia.app.ui.common.Haptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.HttpException

class RallyViewModel(
    val rideId: String,
    private val scope: CoroutineScope,
    internal val canned: RallySnapshot? = null,
    private val cannedNaviArrived: Boolean = false,
    private val cannedPinged: Boolean = false,
) {

    enum class RallyNavIntent { MEET, ROUTE, END }

    internal var locating: Boolean = false

    val me: RallyMember?
        get() = snapshot?.members?.firstOrNull { it.userId == meUserId }

    private val myPoint: Pair<Double, Double>?
        get() {
            val me = me
            if (me != null) {
                val lat = me.lat
                val lon = me.lon
                if (lat != null && lon != null) return lat to lon
            }
            // In canned mode there is never a device fix, only the position from the snapshot.
            if (canned != null) return null
            // 读一次 locateTick,定位刷新时依赖本值的状态跟着重算
            locateTick
            val pt = LastFix.fresh() ?: return null
            return pt.lat to pt.lon
        }

    val naviArrivedAtEnd: Boolean
        get() = if (canned != null) cannedNaviArrived else RallyLocalStore.naviArrivedAtEnd(rideId)

    private val finishDistM: Double?
        get() {
            val snap = snapshot ?: return null
            val point = myPoint ?: return null
            return RallyDeparture.finishDistance(snap, point.first, point.second, routeEndPoint)
        }

    val actionPlan: RallyActionBarPlan?
        get() {
            val snap = snapshot ?: return null
            val point = myPoint
            return RallyDeparture.decide(
                snap,
                RallyDeparture.meetDistance(snap, point?.first, point?.second),
                isOwner,
                naviArrivedAtEnd,
                finishDistM,
                point != null,
                routeDurationS,
                meUserId,
                routeEndPoint,
                myFixReachedServer,
            )
        }

    val transferCandidates: List<RallyMember>
        get() = (snapshot?.members ?: emptyList()).filter { it.userId != meUserId }

    val departIAmAway: Boolean
        get() {
            val snap = snapshot ?: return false
            if (snap.meetLat != null && snap.meetLon != null) {
                if (!serverSharing) return false
                // You count as away only with a meet point, sharing on, and neither arrived nor at
                // the point.
                if (!snap.arrivedAtMeet && !snap.atMeetPoint) return true
            }
            return false
        }

    val departIAmUnjudged: Boolean
        get() = snapshot != null && !serverSharing

    val departRunButtonTitle: String?
        get() {
            val snap = snapshot
            if (snap != null && RallyDeparture.runTarget(snap, routeEndPoint) != null) return "跑路线"
            return null
        }

    /** 服务端是否已经收到过本端的位置。 */
    val myFixReachedServer: Boolean
        get() {
            val updatedAgo = snapshot?.members?.firstOrNull { it.userId == meUserId }?.updatedAgoSec
            // Any updatedAgoSec for this user means the server already holds a position for it.
            if (updatedAgo != null) return true
            if (canned != null) return cannedPinged
            return RallyLive.rideId == rideId && RallyLive.snapshot != null
        }

    fun ensureMyLocation(ctx: Context) {
        if (canned != null) return
        val snap = snapshot
        // The locating flag stops overlapping acquisitions. A fix is only fetched when a meet
        // point exists and no position is known.
        if (snap != null && snap.meetLat != null && snap.meetLon != null && myPoint == null && !locating) {
            locating = true
            scope.launch {
                try {
                    LastFix.acquire(ctx)
                } finally {
                    locating = false
                    // 让 myPoint 重新读取最新定位
                    locateTick++
                }
            }
        }
    }

    var locateTick: Int by mutableStateOf(0)
        internal set

    /** 到集合点卡 —— 只返回该不该显示,不启动计时器。 */
    val showArrivalCard: Boolean
        get() {
            val snap = snapshot ?: return false
            return isVisible() && state is RallyUiState.Ready &&
                snap.atMeetPoint && !snap.arrivedAtMeet && !arrivalDismissed && !snap.departed
        }

    private var arrivalDismissed: Boolean by mutableStateOf(false)

    fun dismissArrival() { arrivalDismissed = true; syncArrival() }

    private var arrivalJob: Job? = null

    /** 到集合点卡倒计时的到期点(elapsedRealtime 毫秒)。 */
    var arrivalDeadlineMs: Long? by mutableStateOf<Long?>(null)
        private set

    internal fun syncArrival() {
        if (!showArrivalCard) {
            // The deadline is cleared only while visible with a loaded snapshot. A hidden page or
            // one not loaded yet keeps its countdown.
            if (isVisible() && snapshot != null) clearArrival()
            return
        }
        val now = SystemClock.elapsedRealtime()
        val deadline = arrivalDeadlineMs ?: run {
            // 沿用留下的到期点(留存不超过 5 秒);否则从现在起 30 秒
            val kept = ARRIVAL_DEADLINES[rideId]
            val keptAt = kept?.keptAtMs
            // A kept deadline is reused if it was never marked as kept (keptAt null) or was kept
            // at most 5 seconds ago. Kept 3 s ago means the same deadline; kept 7 s ago means a
            // fresh now + 30 000 ms.
            val keptDeadline = if (kept != null && (keptAt == null || now - keptAt <= 5_000L)) kept.deadlineMs
            else now + 30_000L
            // keptAt is stored as null, so another instance for this ride picks the deadline up
            // instead of restarting the 30-second count.
            ARRIVAL_DEADLINES[rideId] = KeptArrival(keptDeadline, null)
            arrivalDeadlineMs = keptDeadline
            keptDeadline
        }
        // Only one timer runs at a time. A deadline reused while a job is active does not start a
        // second job.
        if (arrivalJob?.isActive == true) return
        arrivalJob = scope.launch {
            // If the deadline has already passed, the difference is zero or negative and delay
            // returns at once.
            delay(deadline - SystemClock.elapsedRealtime())
            // The card may have been dismissed or the snapshot may have changed during the wait,
            // so the condition is checked again before confirming.
            if (showArrivalCard) confirmArrival(automatic = true)
        }
    }

    private fun clearArrival() {
        arrivalDeadlineMs = null
        ARRIVAL_DEADLINES.remove(rideId)
        arrivalJob?.cancel()
        arrivalJob = null
    }

    /**
     * 跑中决策 —— 到达倒计时优先,其次是转交决定;都没有则为 null。
     */
    val ridingDecision: RidingDecision?
        get() {
            val snap = snapshot ?: return null
            if (ridingMode && !snap.needsDepartChoice) {
                // The arrival countdown wins over a transfer decision. Neither is offered while a
                // depart choice is still pending.
                arrivalDeadlineMs?.let { return RidingDecision.Arrive(it) }
                if (snap.needsTransferDecision) {
                    return RidingDecision.Transfer(transferFromNickname, snap.transferExpiresAt)
                }
            }
            return null
        }

    val transferFromNickname: String
        get() = snapshot?.members?.firstOrNull { it.isInitiator }?.nickname
            ?.takeIf { it.isNotBlank() } ?: "发起人"

    /**
     * 测试夹具用:只在 canned 模式下直接套用快照。
     */
    internal fun fixtureApply(snap: RallySnapshot) {
        if (canned == null) return
        apply(snap)
    }

    /**
     * 确认到达 —— 自动触发 / 手动按钮共用。
     */
    fun confirmArrival(automatic: Boolean = false): Job = action("没能确认到达,请稍后重试") {
        val res = Api.service.rallyArrive(rideId)
        rallyResult(res, { it.disabled }, { it.notice }) ?: return@action
        // Automatic confirmation stays silent. Only a manual tap gives haptic feedback.
        if (!automatic) Haptics.success()
        poll(first = true)
    }

    /**
     * 开跑。已经出发过(alreadyDeparted)只提示,照常 poll。
     */
    fun depart(): Job = action("开跑失败,请稍后重试") {
        val res = Api.service.rallyDepart(rideId)
        val result = rallyResult(res, { it.disabled }, { it.notice }) ?: return@action       // disabled
        if (result.alreadyDeparted == true) showToast("这支队已经出发过了。", ToastKind.INFO)
        else {
            Haptics.success()
            val snap = snapshot
            val withMeet = snap?.meetLat != null && snap.meetLon != null
            showToast(departToastText(result, withMeet), ToastKind.SUCCESS)
        }
        poll(first = true)
    }

    /**
     * 跟上去 —— 停掉当前导航并结束本页导航意图。
     * 409 表示队伍状态已变,提示后刷新。
     */
    fun follow(): Job = action("没能跟上,请稍后重试") {
        try {
            val res = Api.service.rallyFollow(rideId)
            rallyResult(res, { it.disabled }, { it.notice }) ?: return@action                 // disabled
        } catch (e: HttpException) {
            // Only a conflict is handled here. Other HTTP errors go on to the action's failure
            // message.
            if (e.code() != 409) throw e
            showToast("队伍状态已经变了,刷新一下再看。", ToastKind.INFO)
            poll(first = true)
            return@action
        }
        // This is reached only after a successful, non-disabled follow, so a refused follow leaves
        // navigation running.
        NaviActivityHost.current?.stopNavigation("集结:跟上去,改跑自己那条")
        poll(first = true)
        setNavIntent(RallyNavIntent.END)
    }
}
