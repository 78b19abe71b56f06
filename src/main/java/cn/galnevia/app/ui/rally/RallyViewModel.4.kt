package cn.galnevia.app.ui.rally

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.RallyLocalStore
import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.rally.intercom.IntercomLeaveReason
import cn.galnevia.app.rally.intercom.IntercomProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Members of RallyViewModel declared elsewhere in the class and used here:
//   var state: RallyUiState (private set)
//   var snapshot: RallySnapshot? (private set)
//   var disabledNotice: String? (private set)
//   var consecutiveFailures: Int (private set)
//   var needLoginBanner: Boolean (private set)
//   var ridingMode: Boolean
//   val wantConsent: Boolean
//   val serviceDisabled: Boolean
//   val meUserId: String
//   val presence: RallySharingPresence
//   val navIntent: RallyNavIntent?
//   val navPlan: SegmentPlan?
//   val isVisible: Boolean
//   fun isSharing(): Boolean
//   fun ensurePolling()
//   internal fun setConsentInvalid(z: Boolean)
//   fun setSnapshotAtMs(l: Long)
//   fun setArrivalDismissed(z: Boolean)
//   fun merged(incoming: RallySnapshot): RallySnapshot
//   fun scrubCoords()
//   fun handle(e: Exception, first: Boolean)
//   fun syncArrival()
//   fun maybeAutoNavOnDeparture(snap: RallySnapshot)
//   suspend fun loadRouteGeometryIfNeeded()
//   suspend fun retryRouteGeometryNow()
//   fun showToast(s: String, kind: ToastKind, z: Boolean = false)
//   fun askConsent(consent: RallyPostConsent? = null)
class RallyViewModel(
    val rideId: String,
    /** 预览注入:非 null 时 reload 不发网络请求。 */
    private val canned: RallySnapshot?,
    private val scope: CoroutineScope,
) {
    private var consentPromptScheduled = false

    private var polling = false

    /** 自适应轮询:Disabled 时每 60s,否则按快照的 pollSeconds(无快照时 10s)。 */
    private suspend fun pollLoop() {
        while (scope.isActive && polling) {
            // Example: pollSeconds 5 gives 5000 ms; with no snapshot yet, 10 × 1000 = 10000 ms.
            val delayMs = when {
                state is RallyUiState.Disabled -> 60_000L
                else -> (snapshot?.pollSeconds ?: 10L) * 1000L
            }
            delay(delayMs)
            // polling may have been turned off during the delay; without this check one extra poll
            // would run after stopping.
            if (!polling) break
            poll(first = false)
        }
    }

    /** 从头重拉快照,再补拉路线几何并恢复轮询;有预览快照时直接返回已完成的 Job。 */
    fun reload(): Job {
        // The preview snapshot is never replaced. Returning an already completed Job lets callers
        // such as pullRefresh join() without waiting.
        if (canned != null) return Job().apply { complete() }
        return scope.launch {
            poll(first = true)
            retryRouteGeometryNow()
            ensurePolling()
        }
    }

    /** 下拉刷新:重拉期间显示转圈,刷新中不重复触发。 */
    var refreshing by mutableStateOf(false)
        private set
    fun pullRefresh() = scope.launch {
        if (refreshing) return@launch
        refreshing = true
        // finally clears the spinner even if reload fails or is cancelled.
        try { reload().join() } finally { refreshing = false }
    }

    private suspend fun poll(first: Boolean) {
        // 消费本地起停失败缓存:toast 并清(一次性)。
        RallyLive.startFailureFor(rideId)?.let { msg ->
            showToast(msg, ToastKind.FAILURE)
            RallyLive.clearStartFailure()
        }
        // 冷启动尚无快照:用本地记录的禁用原因/终态占位。
        if (first && snapshot == null) {
            RallyLive.disabledNoticeFor(rideId)?.let { note ->
                disabledNotice = note; state = RallyUiState.Disabled(note)
            }
            // This runs after the disabled placeholder, so a recorded KICKED or ENDED state takes
            // precedence over it.
            when (RallyLive.terminalFor(rideId)) {
                RallyLive.Terminal.KICKED -> state = RallyUiState.NotMember()
                RallyLive.Terminal.ENDED -> state = RallyUiState.Ended
                else -> {}
            }
        }

        // 需重新授权:标记授权失效,并清掉本地提示。
        if (RallyLive.terminalFor(rideId) == RallyLive.Terminal.NEED_CONSENT) {
            setConsentInvalid(true)
            RallyLive.clearNotices(rideId)
        }
        // 省流:非首次且 live 快照新鲜时直接用,不再发请求。
        val fresh = if (!first && RallyLive.rideId == rideId && RallyLive.isSnapshotFresh())
            RallyLive.snapshot else null
        if (fresh != null) {
            disabledNotice = null
            consecutiveFailures = 0
            needLoginBanner = false
            apply(fresh)
            return
        }
        try {
            val snap = Api.service.rallySnapshot(rideId)
            if (snap.disabled == true) {
                disabledNotice = snap.notice ?: "位置共享已暂停"
                state = RallyUiState.Disabled(disabledNotice!!)
                // 服务端禁用 → 停掉前台共享服务并擦掉本地位置。
                RallyForegroundService.stopAll()
                scrubCoords()
                // Returning here skips apply, so snapshot keeps its previous value while the state
                // shows Disabled.
                return
            }
            disabledNotice = null
            consecutiveFailures = 0
            needLoginBanner = false
            RallyLive.clearNotices(rideId)  // 读取成功→清提示
            apply(snap)
        } catch (e: Exception) {
            handle(e, first)
        }
    }

    private fun apply(snap: RallySnapshot) {
        val merged = merged(snap)
        snapshot = merged
        setSnapshotAtMs(SystemClock.elapsedRealtime())
        // 当前 ride 正在共享 → 清除授权失效标记。
        if (isSharing() && RallyLive.rideId == rideId) {
            setConsentInvalid(false)
        }
        // 不在集合点时复位 arrival 横幅的关闭状态,让再次到达时可重新提示。
        if (!merged.atMeetPoint) setArrivalDismissed(false)
        // 需要出发选择时退出骑行模式。
        if (merged.needsDepartChoice) ridingMode = false
        maybeAutoNavOnDeparture(merged)
        // 按需加载路线几何。
        scope.launch { loadRouteGeometryIfNeeded() }

        // Once ended, polling is set to false so pollLoop exits after its current delay. The early
        // return skips syncArrival and the consent prompt.
        if (merged.rallyState == "ended") {
            polling = false
            // The closing voice line plays only when stop reports that it stopped sharing for this
            // ride.
            if (RallyForegroundService.stop(rideId, RallyLive.Terminal.ENDED)) {
                RallyVoice.terminal(RallyVoice.Kind.RALLY_CLOSED, "这次集结已结束,位置共享已停止")
            }
            scrubCoords()
            RallyLocalStore.forget(rideId)
            IntercomProvider.noteRideGone(rideId, IntercomLeaveReason.Ended)
            snapshot = merged; state = RallyUiState.Ended; return
        }
        state = when (merged.rallyState) {
            "not_opened" -> RallyUiState.NotOpened(merged.canOpen == true)
            else -> RallyUiState.Ready(merged)
        }
        syncArrival()
        promptConsentIfFresh()
    }

    private fun promptConsentIfFresh() {
        if (!isVisible || state !is RallyUiState.Ready || !RallyLocalStore.sharePromptPending(rideId)) return
        if (presence is RallySharingPresence.NotSharing) {
            // This keeps at most one delayed prompt pending. The flag is reset in finally even
            // when the check bails out or the job is cancelled.
            if (!consentPromptScheduled) {
                consentPromptScheduled = true
                scope.launch {
                    try {
                        delay(600)                          // 稍等后复核条件再弹授权
                        // Conditions can change during the 600 ms wait, so they are checked again
                        // before asking.
                        if (!isVisible || state !is RallyUiState.Ready ||
                            presence !is RallySharingPresence.NotSharing || ridingMode || wantConsent ||
                            navIntent != null || navPlan != null || serviceDisabled) return@launch
                        // takeSharePrompt consumes the pending flag, so each pending prompt is
                        // asked at most once.
                        if (RallyLocalStore.takeSharePrompt(rideId)) askConsent()
                    } finally {
                        consentPromptScheduled = false
                    }
                }
            }
        } else {
            // Already sharing: the pending prompt is consumed without asking, so it won't appear
            // later.
            RallyLocalStore.takeSharePrompt(rideId)
        }
    }

    /** 未共享车友数(不计自己)。自己未共享、已脱离、有可见性说明或数为 0 时为 null。 */
    val othersNotSharingCount: Int? get() {
        val s = snapshot ?: return null
        if (!isSharing() || s.isDetached || s.visibilityNote != null) return null
        val n = s.members.count { !it.sharing && it.userId != meUserId }
        // A count of 0 maps to null, matching the other "nothing to show" cases.
        return if (n > 0) n else null
    }

}
