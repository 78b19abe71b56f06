/*
 * Runs the group-ride sharing screen for one ride: it holds Compose state, polls the backend
 * snapshot and turns it into a UI state, banners, stats, an action-bar plan and navigation plans.
 * start() first draws from the in-memory live snapshot of the same ride, flushes any queued
 * share-off, reloads, and then starts pollLoop. Each poll either reuses a fresh live snapshot or
 * fetches one, and apply() then merges coordinates, sets the state, loads route geometry, syncs
 * the arrival countdown and may prompt for consent. User actions go through action(), which blocks
 * repeat taps with busy, runs the request under NonCancellable and usually polls again. When
 * canned is set the screen is a preview that makes no network calls.
 */
package cn.galnevia.app.ui.rally

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CallSplit
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Emergency
import androidx.compose.material.icons.filled.GpsNotFixed
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.LocationSearching
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.BlockBody
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.LastFix
import cn.galnevia.app.data.PhoneGate
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RallyAck
import cn.galnevia.app.data.RallyAutoShare
import cn.galnevia.app.data.RallyCodeResult
import cn.galnevia.app.data.RallyFinalEndBody
import cn.galnevia.app.data.RallyKickBody
import cn.galnevia.app.data.RallyLocalStore
import cn.galnevia.app.data.RallyMember
import cn.galnevia.app.data.RallyPrefill
import cn.galnevia.app.data.RallyShareOffOutbox
import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.data.RallyTransferBody
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.data.ReportBody
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.data.carryingCoords
import cn.galnevia.app.data.keepsPin
import cn.galnevia.app.data.withoutCoords
import cn.galnevia.app.navi.NaviActivityHost
import cn.galnevia.app.navi.NaviCompanion
import cn.galnevia.app.navi.ReplicateApproach
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.rally.intercom.IntercomLeaveReason
import cn.galnevia.app.rally.intercom.IntercomProvider
import cn.galnevia.app.ui.common.Haptics
import cn.galnevia.app.ui.common.StatItem
import cn.galnevia.app.ui.common.apiErrMsg
import cn.galnevia.app.ui.common.apiFailure
import cn.galnevia.app.ui.map.hasLocationPermission
import cn.galnevia.app.ui.theme.AppColors
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * The canned-prefixed constructor flags (NoFix, SnapshotStale, Ticking, NaviArrived, Pinged,
 * AutoFlow) are read only where canned is non-null, so they change nothing for a live ride.
 */
class RallyViewModel(
    val rideId: String,
    /** 打开页面时已知的集合时间与是否有路线,快照到来前先用。 */
    val prefill: RallyPrefill = RallyPrefill(),
    /** 预览注入:非 null 时 reload 不发网络请求。 */
    internal val canned: RallySnapshot? = null,
    private val cannedNoFix: Boolean = false,
    // 预览时 snapshotStale 的取值。
    private val cannedSnapshotStale: Boolean = false,
    // 预览时是否启动 ticker。
    private val cannedTicking: Boolean = false,
    private val cannedNaviArrived: Boolean = false,
    private val cannedPinged: Boolean = false,
    /** 非空时用这份固定快照;cannedAutoFlow 让这种情况下也能走自动开分享。 */
    private val cannedAutoFlow: Boolean = false,
) {
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings, and stop() cancels only
     * the children, so start() can launch into the same scope again. Dispatchers.Main keeps every
     * Compose state write on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * The pending auto-clear of ridingAlert. showRidingAlert replaces it on every call.
     */
    private var ridingAlertJob: kotlinx.coroutines.Job? = null

    /**
     * Decides whether ridingAlert is drawn as an error. Only a successful help() sets it to false.
     */
    var ridingAlertIsError by mutableStateOf(true)
        private set

    /**
     * Sends a help request and reports the outcome twice, once as a riding-mode alert and once as
     * a toast. A disabled reply ends quietly, because rallyResult has already switched the screen
     * to Disabled.
     */
    fun help(): Job = scope.launch {
        try {
            // The request is allowed to finish even if the calling scope is cancelled.
            val reply = withContext(NonCancellable) { sendHelp() }
            // A null ack means the service reported sharing disabled, so no success feedback is
            // given.
            if (ack(reply) == null) return@launch

            Haptics.success()
            showRidingAlert("已告诉队友 · 野径不会替你报警,危险请打 120 / 122 / 110", false)
            showToast("已告诉队友。记住:野径不会替你报警,危险请打 120 / 122 / 110。", ToastKind.SUCCESS)
        } catch (e: Exception) {
            showToast(apiErrMsg(e, "没发出去,请稍后重试"), ToastKind.FAILURE)
            // 412: location sharing has not been enabled yet.
            showRidingAlert(
                if ((e as? HttpException)?.code() == 412)
                    apiErrMsg(e, "需要先开启位置共享,队友才能知道你在哪。")
                else
                    "没发出去 —— 队友还不知道。稳住车、靠边停,再试一次。"
            )
        }
    }

    /**
     * A null message clears the alert and starts no timer. Each new message cancels the old timer,
     * so it gets the full 12 s: an alert at 0 s and another at 5 s stays on screen until 17 s.
     */
    private fun showRidingAlert(message: String?, error: Boolean = true) {
        ridingAlert = message; ridingAlertIsError = error
        ridingAlertJob?.cancel(); ridingAlertJob = null; if (message == null) return
        // The job clears its own handle after hiding the alert, so a later call has nothing stale
        // to cancel.
        ridingAlertJob = scope.launch { delay(12000); ridingAlert = null; ridingAlertJob = null }
    }

    // Degraded only after 3 consecutive snapshot/ping failures, shared via RallyLive.
    val degraded: Boolean
        get() = maxOf(consecutiveFailures, RallyLive.pingFailures) >= 3

    var routePolyline by mutableStateOf<String?>(null) // 真实路线几何
        private set
    var routeDurationS by mutableStateOf<Int?>(null)   // 路线总时长(秒)
        private set
    var routeEndPoint by mutableStateOf<Pair<Double, Double>?>(null) // 路线终点 (lat, lon)
        private set
    /**
     * The routeId that the three geometry fields belong to. When the snapshot names a different
     * route, the fields are reset.
     */
    private var routeGeometryFor: String? = null
    /**
     * apply() launches a geometry load for every snapshot, so this flag stops a second request
     * from starting while one is still running.
     */
    private var routeGeometryLoading = false

    // Geometry attempts for the current route; 4 or more stops further requests until a manual retry.
    private var routeGeometryTries = 0

    /** True only when geometry is unavailable for the current route and no request is in flight. */
    val routeGeometryFailed: Boolean
        get() = routePolyline == null && routeGeometryTries >= 4 && !routeGeometryLoading

    /**
     * Called after every applied snapshot and from retryRouteGeometryNow. It fetches route detail
     * at most once per route, with up to 4 tries, and only while the snapshot reports
     * progressAvailable.
     */
    private suspend fun loadRouteGeometryIfNeeded() {
        if (canned != null) return
        val routeId = snapshot?.routeId
        // With no linked route, everything is reset so that routeGeometryFailed reads false.
        if (routeId == null) {
            routeGeometryFor = null
            routePolyline = null
            routeDurationS = null
            routeEndPoint = null
            routeGeometryTries = 0
            return
        }
        // A route switch drops the old geometry and the old try count before a new fetch is
        // attempted.
        if (routeId != routeGeometryFor) {
            routeGeometryFor = routeId
            routePolyline = null
            routeDurationS = null
            routeEndPoint = null
            routeGeometryTries = 0
        }
        // Geometry is only needed once the server reports progress, so nothing is fetched before
        // then.
        if (snapshot?.progressAvailable != true) return
        if (routePolyline != null || routeGeometryLoading) return
        // Four transient failures move the count through 1, 2, 3 and 4; after that no fetch runs
        // until retryRouteGeometry resets it.
        if (routeGeometryTries >= 4) return
        routeGeometryLoading = true
        // The try is counted before the request, so a thrown request still uses up one attempt.
        routeGeometryTries++
        try {
            val detail = Api.service.routeDetail(routeId)
            // The ride may have switched routes while the request was running.
            if (snapshot?.routeId != routeId) return
            // Non-empty segment polylines are joined with ";". For example, segments "a", "" and
            // "b" give "a;b".
            val polyline = detail.segments
                .map { it.polyline }
                .filter { it.isNotEmpty() }
                .joinToString(";")
            // A route with no usable geometry will not improve on retry, so the try count jumps to
            // the cap.
            if (polyline.isEmpty()) {
                routeGeometryTries = 4
                return
            }
            routePolyline = polyline
            // A duration of zero or less is stored as null rather than shown.
            routeDurationS = detail.durationS.takeIf { it > 0 }
            // The end point is the waypoint with the highest seq. It is null when the detail has
            // no waypoints.
            routeEndPoint = detail.waypoints?.maxByOrNull { it.seq }?.let { it.lat to it.lon }
        } catch (e: Exception) {
            // Client errors other than timeout / rate limit will not recover by retrying.
            val code = (e as? HttpException)?.code()
            // For example, 404 or 403 exhausts the tries. 408, 429, 5xx and non-HTTP errors leave
            // the count alone, so a later snapshot tries again.
            if (code != null && code in 400..499 && code != 429 && code != 408) {
                routeGeometryTries = 4
            }
        } finally {
            routeGeometryLoading = false
        }
    }

    /**
     * Public retry entry for the UI. It resets the try cap before loading.
     */
    fun retryRouteGeometry() {
        scope.launch { retryRouteGeometryNow() }
    }

    /**
     * Skipped while a request is running, so the reset cannot let a duplicate request start.
     */
    private suspend fun retryRouteGeometryNow() {
        if (routeGeometryLoading) return
        routeGeometryTries = 0
        loadRouteGeometryIfNeeded()
    }

    /**
     * Runs after sharing has been turned on. It clears the consent and login flags, starts the
     * foreground service (except in preview), then reloads and makes sure polling is running.
     */
    fun didStartSharing(ctx: Context) {
        consentInvalid = false
        needLoginBanner = false
        if (canned == null) {
            RallyForegroundService.start(ctx, rideId)
        }
        scope.launch {
            reload().join()
            ensurePolling()
        }
    }


    /**
     * Navigation target picked by the user or by auto-navigation: the meet point, the linked
     * route, or the ride's end.
     */
    enum class RallyNavIntent { MEET, ROUTE, END }

    /**
     * Timer that confirms arrival automatically when arrivalDeadlineMs is reached. syncArrival
     * starts it and clearArrival cancels it.
     */
    private var arrivalJob: Job? = null

    /** 页面状态。 */
    internal var state: RallyUiState by mutableStateOf(canned?.let { RallyUiState.Ready(it) } ?: RallyUiState.Loading)
        private set
    /** 最近一次快照(缺坐标的队友沿用上一份实时快照里的坐标)。 */
    var snapshot: RallySnapshot? by mutableStateOf(canned)
        private set
    /** 服务端停用位置共享时的提示。 */
    var disabledNotice: String? by mutableStateOf(null)
        private set
    /** 连续拉取失败次数。 */
    var consecutiveFailures by mutableStateOf(0)
        private set
    /** 有操作在请求中。 */
    var busy by mutableStateOf(false)
        private set
    /** 页面顶部的提示条。 */
    var toast: String? by mutableStateOf(null)
        private set
    var toastKind by mutableStateOf(ToastKind.INFO)
        private set
    /**
     * Pending auto-hide for toast. Each showToast replaces it, so the newest toast gets the full 4
     * s.
     */
    private var toastJob: Job? = null
    /** 要弹位置共享授权。 */
    var wantConsent by mutableStateOf(false)
    /** 正在按账号记忆自动开启共享。 */
    var autoOpening by mutableStateOf(false)
    /** 这次共享是自动开启的。 */
    var autoOpened by mutableStateOf(RallyLocalStore.autoOpened(rideId))
    /** 打开了「更多」菜单的队员行。 */
    var memberMenuFor: RallyMember? by mutableStateOf(null)
    /** 弹「把终点改成你这里?」确认。 */
    var confirmFinalEnd by mutableStateOf(false)
    /** 位置共享因授权失效而停止,需要重新开启。 */
    var consentInvalid by mutableStateOf(false)

    /** 本机账号在队伍里的 userId。 */
    val meUserId: String? get() = ProfileStore.accountId

    /** 名册上我是否在共享。 */
    val serverSharing: Boolean get() = me?.sharing == true

    /** 本机位置共享的状态。 */
    internal val presence: RallySharingPresence
        get() = when {
            canned != null -> if (serverSharing) RallySharingPresence.Sharing else RallySharingPresence.NotSharing
            RallyLive.reporting(rideId) -> RallySharingPresence.Sharing
            RallyShareOffOutbox.contains(rideId) -> RallySharingPresence.StopPending
            RallyLive.terminalFor(rideId) == RallyLive.Terminal.NEED_LOGIN -> RallySharingPresence.Interrupted("登录已失效")
            serverSharing -> RallySharingPresence.Interrupted("这台手机没有在上报")
            else -> RallySharingPresence.NotSharing
        }

    /**
     * True only when presence resolved to Sharing; StopPending and Interrupted both count as not
     * sharing.
     */
    fun isSharing(): Boolean = presence is RallySharingPresence.Sharing

    /** 服务端停用了位置共享时的提示;没停用为 null。 */
    val serviceDisabledNotice: String? get() = disabledNotice ?: RallyLive.disabledNoticeFor(rideId)
    /**
     * Uses the notice from the last fetch first, then the one RallyLive keeps for this ride.
     */
    val serviceDisabled: Boolean get() = serviceDisabledNotice != null

    /** 显示一条提示,4 秒后收起;[haptic] 时按类型震动。 */
    fun showToast(text: String, kind: ToastKind, haptic: Boolean = false) {
        // Haptics run only when asked, as an error buzz for FAILURE and a success buzz for the
        // other kinds.
        toast = text; toastKind = kind
        if (haptic) if (kind == ToastKind.FAILURE) Haptics.error() else Haptics.success()
        toastJob?.cancel()
        // Cancelling the previous job first means an older timer cannot hide a newer toast early.
        toastJob = scope.launch { delay(4000); toast = null }
    }

    /** 开页时先补发本次集结排队中的撤回共享,首个快照就不再带着我已撤回的位置。 */
    private suspend fun startPrefetch() {
        if (RallyShareOffOutbox.contains(rideId)) flushRideShareOff()
    }

    /** [rallyResult] 的非扩展写法。 */
    @JvmName("rallyResultOf")
    private fun <T> rallyResult(t: T, disabled: (T) -> Boolean?, notice: (T) -> String?): T? =
        t.rallyResult(disabled, notice)


    /** 正在分享位置的其他队友昵称。 */
    val sharingNames: List<String>
        get() = snapshot?.members.orEmpty()
            .filter { it.sharing && it.userId != meUserId }
            .map { it.nickname.ifEmpty { "野径骑手" } }

    /** 本地持久资料里的场次显示标题（不一定有）。 */
    val knownTitle: String? get() = RallyLocalStore.titleOf(rideId)

    /** 集合点文案（非空白才有值）。 */
    val meetPointLabel: String?
        get() = snapshot?.meetPoint?.takeIf { it.isNotBlank() }

    /** 登录已过期的分享中断：UI 提示重新登录。 */
    val interruptedNeedsLogin: Boolean
        get() = (presence as? RallySharingPresence.Interrupted)?.reason == "登录已失效"


    // Banners for the rally screen, sorted by priority and capped at three.
    val banners: List<RallyBanner>
        get() {
        // Each banner is paired with a priority, where a lower number ranks higher: 0 help, 1
        // toast, 2 ride events, 3 sharing problems, 5 network, 6 to 7 location and notifications,
        // 8 not sharing. Banners with the same priority keep the order they were added in, because
        // sortedBy is stable.
        val list = mutableListOf<Pair<Int, RallyBanner>>()
        fun add(p: Int, b: RallyBanner) = list.add(p to b)
        val s = snapshot
        // needsHelp is nullable, so only an explicit true counts. My own request is left out.
        val help = s?.members.orEmpty().filter { it.needsHelp == true && it.userId != meUserId }
        if (help.isNotEmpty()) {
            // Names are joined with "、". For example, two helpers A and B give "A、B 请求帮助…".
            val names = help.joinToString("、") { it.nickname.ifEmpty { "有队友" } }
            add(0, RallyBanner("help", Icons.Filled.Emergency, AppColors.Danger,
                "$names 请求帮助。靠边停车再看,野径不会替任何人报警。"))
        }
        toast?.let { t ->
            val (ic, c) = when (toastKind) {
                ToastKind.SUCCESS -> Icons.Filled.CheckCircle to AppColors.Brand
                ToastKind.FAILURE -> Icons.Filled.Warning to AppColors.Warn
                ToastKind.INFO -> Icons.Filled.Info to AppColors.Brand
            }
            add(1, RallyBanner("toast", ic, c, t))
        }
        s?.let {
            if (it.teamSplit) {
                // The gap is rounded to whole kilometres, so 12.6 shows as 13. A missing gap
                // leaves the suffix out.
                val gap = it.splitGapKm?.let { km -> " —— 前后差了约 ${Math.round(km)} 公里" } ?: ""
                add(2, RallyBanner("split", Icons.Filled.CallSplit, AppColors.Warn,
                    "队伍分成了两队$gap。找个安全的地方等一等。", dismissible = true))
            }
            if (it.isDetached) add(2, RallyBanner("detached", Icons.Filled.CallSplit, AppColors.Sub,
                if (it.progressAvailable == true)
                    "你选了自己去终点 —— 这期间你和队友互相看不到位置。骑回这条路线上会自动恢复。"
                else
                    "你选了自己去终点 —— 这次集结你和队友互相看不到位置。", dismissible = true))
            // The "go to new end" action is offered only when the snapshot carries navEnd
            // coordinates.
            if (it.finalEnd != null) {
                val moved = it.navEnd != null
                add(2, RallyBanner("endmoved", Icons.Filled.PushPin, AppColors.Brand,
                    if (naviArrivedAtEnd) "终点改了" else "发起人把终点定在了这里",
                    if (moved) "改去新终点" else null,
                    if (moved) { { requestNav(RallyNavIntent.END) } } else null,
                    dismissible = true))
            }
            // The invitee's banner needs both a pending transfer and a pending depart choice.
            // Otherwise the initiator sees a waiting note once a target nickname exists.
            if (it.needsTransferDecision && it.needsDepartChoice) {
                add(2, RallyBanner("transfer", Icons.Filled.ManageAccounts, AppColors.Brand,
                    "${transferFromNickname}想把这支队转给你。先选跟上去还是退出,再回复这份邀请。", dismissible = true))
            } else if (it.canTransfer && !it.transferToNickname.isNullOrBlank()) {
                add(2, RallyBanner("transfer", Icons.Filled.ManageAccounts, AppColors.Sub,
                    "已请${quoted(it.transferToNickname)}接手这支队,等他回应。他接受之后你就变成普通成员。"))
            }
        }
        // A disabled-service notice has no action; the message comes straight from the server or
        // from local storage.
        serviceDisabledNotice?.let { add(3, RallyBanner("disabled", Icons.Filled.Warning, AppColors.Warn, it)) }
        if (consentInvalid) add(3, RallyBanner("consent", Icons.Filled.LockOpen, AppColors.Warn,
            "位置共享已停止 —— 需要重新开启一次。"))
        // While a share-off retry is running, the label changes and the action is removed, so it
        // cannot be retried twice at once.
        if (presence is RallySharingPresence.StopPending) {
            add(3, RallyBanner("stoppending", Icons.Filled.CloudOff, AppColors.Warn,
                "已停止上报。服务器上你最后一个位置点会在网络恢复后删除。",
                if (retryingShareOff) "正在重试…" else "重试", onAction = if (retryingShareOff) null else { { retryShareOff() } }))
        }
        if (needLoginBanner) {
            add(3, RallyBanner("needlogin", Icons.Filled.AccountCircle, AppColors.Warn,
                "登录状态已失效,队伍状态暂停更新。", "去登录", onAction = { needLoginRequest = true }))
        }
        (presence as? RallySharingPresence.Interrupted)?.let { i ->
            // The action follows the login state at the time the banner was built.
            val needsLogin = interruptedNeedsLogin
            // Built only when presence is Interrupted. The banner action either asks for login or
            // asks the UI to resume, through the request flags the UI observes.
            add(3, RallyBanner("interrupted", Icons.Filled.LocationOff, AppColors.Warn,
                "位置共享已中断(${i.reason}),队友现在看到的是你最后一个位置。",
                if (needsLogin) "去登录" else "恢复共享",
                onAction = { if (needsLogin) needLoginRequest = true else resumeRequest = true }))
        }
        // 连续 3 次失败 → 升级。用两个失败计数中较大的那个。
        val f = maxOf(consecutiveFailures, RallyLive.pingFailures)
        // The same threshold as degraded. For example, a count of 1 or 2 gives the "stale" banner
        // and 3 or more gives "degraded".
        if (f >= 3) add(5, RallyBanner("degraded", Icons.Filled.WifiOff, AppColors.Warn,
            "网络不稳,队伍状态暂停更新,位置提醒也已暂停。"))
        else if (f > 0) add(5, RallyBanner("stale", Icons.Filled.Refresh, AppColors.Warn, "网络不稳,正在重试。"))
        // 共享时的定位授权失效
        if (isSharing()) when (RallyLive.locationGrant) {
            // Shown only while sharing. A NONE grant gets the higher-ranked danger banner; COARSE
            // gets a weaker warning.
            RallyLive.LocationGrant.NONE -> add(6, RallyBanner("noperm", Icons.Filled.LocationOff, AppColors.Danger,
                "拿不到定位了 —— 队友现在看到的是你最后一个位置,你也收不到他们的新位置。",
                "去设置", onAction = { RallyLive.openAppSettings() }))
            RallyLive.LocationGrant.COARSE -> add(7, RallyBanner("coarse", Icons.Filled.GpsNotFixed, AppColors.Warn,
                "你只给了大致位置,队友会看到一个范围圈而不是精确的点。",
                "去设置", onAction = { RallyLive.openAppSettings() }))
            else -> {}
        }
        // The NONE grant already produced the noperm banner, so nofix is shown only when some
        // grant exists but no recent fix has arrived.
        if (isSharing() && RallyLive.locationGrant != RallyLive.LocationGrant.NONE && noFix) {
            val lastLocError = RallyLive.lastLocError
            // 这几种定位错误码给出去设置的入口
            val fixAbsent = lastLocError in setOf(62, 69, 70, 71)
            // The settings action is offered only for the error codes listed in fixAbsent. Any
            // other error, or none, gives a banner without an action.
            add(6, RallyBanner("nofix", Icons.Filled.LocationSearching, AppColors.Warn,
                if (lastLocError != null) "定位暂时拿不到 —— 你的位置暂停发送,队友位置也暂停更新。到开阔处等一会儿,或检查手机的定位开关。"
                else "还没拿到定位,请到开阔处稍等。你的位置暂停发送,队友位置也暂停更新。",
                if (fixAbsent) "去设置" else null,
                if (fixAbsent) ({ RallyLive.openAppSettings() }) else null))
        }
        // 共享中却关了通知
        if (isSharing() && !RallyLive.notificationsEnabled)
            // Only relevant while sharing, because the foreground service notification is the
            // visible sign of sharing.
            add(7, RallyBanner("nonotify", Icons.Filled.NotificationsOff, AppColors.Warn,
                "共享中,但通知被关掉了 —— 状态栏不会显示「正在向队友共享位置」。",
                "去设置", onAction = { openNotificationSettings() }))
        // 有队友但自己没开共享;正在开启或服务停用时不给动作
        if (presence is RallySharingPresence.NotSharing && (snapshot?.members?.size ?: 0) > 1)
            // Needs at least one other member on the roster. It carries no action while the
            // service is disabled or an auto-open is running.
            add(8, RallyBanner("notsharing", Icons.Filled.VisibilityOff, AppColors.Brand,
                "你还没有共享位置。现在你看不到任何人的位置,也没有人能看到你。",
                if (serviceDisabled) null else if (autoOpening) "正在开启…" else "开启位置共享",
                onAction = if (serviceDisabled || autoOpening) null else { { askConsent() } },
                elevated = true))
        // After sorting, only the three highest-ranked banners are kept. For example, help, toast,
        // split and degraded show the first three and drop degraded.
        return list.sortedBy { it.first }.map { it.second }.take(3)   // 一次最多 3 条
    }

    /**
     * Keeps pollLoop running. It is cleared by stop, pausePolling, terminal states, a 401 and an
     * ended snapshot.
     */
    private var polling = false
    /**
     * The single 10-second clock job. ensureTicker starts it only when none is active.
     */
    private var ticker: Job? = null

    /**
     * Set by a 401 once something has been shown. A successful or fresh poll clears it.
     */
    var needLoginBanner by mutableStateOf(false)
        private set
    /**
     * Set by banner actions for the UI to act on. This class never resets it.
     */
    var needLoginRequest by mutableStateOf(false)
    /**
     * Set by the Interrupted banner action when no login is needed. The UI is expected to call
     * resumeSharing.
     */
    var resumeRequest by mutableStateOf(false)
    // 快照拉取到的本地时刻（elapsedRealtime），agoSec 以此为基准。
    private var snapshotAtMs by mutableStateOf(0L)
    // 墙钟 age 重算时钟：每 10s 自增，UI 读取以驱动重组。
    private var tick by mutableStateOf(0)
    // 关停重试进行中标记（防重复触发）。
    var retryingShareOff by mutableStateOf(false)
        private set
    // 页面可见性。
    internal var isVisible by mutableStateOf(false)
        private set

    /**
     * Public read of noFix, for callers outside the banner logic.
     */
    val noFixNow: Boolean get() = noFix
    // 服务启动后 20s 仍无首个定位，或距上次定位超过 30s → UI 提示数据超时。
    private val noFix: Boolean get() = when {
        // For example, if reporting started 25 s ago with no fix yet, this is true; if the last
        // fix was 31 s ago, it is true. If this phone is not reporting, it is always false.
        canned != null -> cannedNoFix
        !RallyLive.reporting(rideId) -> false
        else -> {
            // 读 tick，使其每 10s 自增时重算。
            tick
            val now = SystemClock.elapsedRealtime()
            RallyLive.lastFixAtMs.let { last ->
                if (last == 0L) RallyLive.startedAtMs.let { it != 0L && now - it > 20_000 }
                else now - last > 30_000
            }
        }
    }

    // 服务端 updatedAgoSec 加上自拉取快照以来经过的秒数，推导当前 age；读 tick 使 UI 每 10s 重算（见 ensureTicker）。
    fun agoSec(serverAgo: Int?): Int? = serverAgo?.let { base ->
        tick // 读 tick 绑定重组
        // For example, if the server says 40 s and the snapshot was fetched 25 s ago, this gives
        // 65. Before any fetch the server value is returned unchanged.
        if (snapshotAtMs == 0L) base
        else base + ((SystemClock.elapsedRealtime() - snapshotAtMs) / 1000).toInt().coerceAtLeast(0)
    }
    val selfAgoSec: Int? get() = agoSec(snapshot?.members?.firstOrNull { it.userId == meUserId }?.updatedAgoSec)
    /**
     * Lets UI code depend on the clock directly, so it recomposes every 10 s.
     */
    val agoTick: Int get() = tick
    // 快照过期：超过 60s 未拿到新快照。
    val snapshotStale: Boolean get() = if (canned != null) cannedSnapshotStale else {
        // 读 tick 绑定重组，使 60s 边界到期时重算。
        tick
        // Zero means nothing has been fetched yet, which is never stale. Because tick advances
        // every 10 s, the flip can show up to 10 s after the 60-second mark.
        snapshotAtMs != 0L && SystemClock.elapsedRealtime() - snapshotAtMs > 60_000
    }

    // 本人在共享中但尚无首个定位（状态为 offline 且无更新时间）。
    fun awaitingFix(m: RallyMember) =
        m.userId == meUserId && presence is RallySharingPresence.Sharing &&
            m.state == "offline" && m.updatedAgoSec == null

    // 时钟：每 10s 自增一次，驱动 age 与 stale 重算；只保留一个活动 job。预览快照下仅 cannedTicking 时启动。
    private fun ensureTicker() {
        // Preview snapshots get a clock only when cannedTicking asks for one.
        if (canned != null && !cannedTicking) return
        // Checking isActive stops repeated start() calls from stacking several clocks.
        if (ticker?.isActive != true) ticker = scope.launch {
            while (isActive) { delay(10_000); tick++ }
        }
    }

    // 重试关停共享：进行中时忽略重复触发；失败时震动提示，成功后立即拉取一次最新状态。
    fun retryShareOff(): Job = scope.launch {
        // A second tap while a retry runs is dropped. The flush runs under NonCancellable, so it
        // finishes even if the page stops.
        if (retryingShareOff) return@launch
        retryingShareOff = true
        try {
            val ok = withContext(NonCancellable) { flushRideShareOff() }
            if (!ok) Haptics.error()
            else poll(true)
        } finally {
            retryingShareOff = false
        }
    }

    // 跳转系统的应用通知设置页。
    private fun openNotificationSettings() {
        // Without an app context nothing opens and no error is shown.
        val ctx = RallyLive.appContext ?: return
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK：appContext 是非 Activity context，startActivity 需 task flag。
            ctx.startActivity(
                Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.onFailure { RallyLive.openAppSettings() }  // 设备缺通知设置页时退回应用详情
    }

    // 重新开启共享：清除同意失效与登录横幅，重启前台定位服务并重新加载。
    fun resumeSharing(ctx: Context) {
        // Unlike didStartSharing, this starts the foreground service without a preview check.
        // reload() ends by calling ensurePolling.
        consentInvalid = false
        needLoginBanner = false
        RallyForegroundService.start(ctx, rideId)
        reload()
    }

    // 车队统计：人数、共享中人数（本机按自身共享状态计）与出发时间。
    val stats: List<StatItem>? get() {
        val snap = snapshot ?: return null
        if (snap.members.isEmpty()) return null
        val sharingCount = snap.members.count { it.sharing && it.userId != meUserId } + if (isSharing()) 1 else 0
        return buildList {
            add(StatItem("${snap.members.size}", "队伍", "人"))
            add(StatItem("$sharingCount", "在共享", "人"))
            // Added only when meetTime parses. See departureStat.
            Companion.departureStat(snap.meetTime)?.let { add(it) }
        }
    }

    /**
     * Read-only view of isVisible for callers outside this class.
     */
    val pageVisible get() = isVisible

    fun start() {
        // Visibility is set first, because syncArrival and promptConsentIfFresh both give up while
        // the page is invisible.
        isVisible = true
        ensureTicker()
        syncArrival()
        // 预览快照：只做同意提示，不加载也不轮询。
        if (canned != null) { promptConsentIfFresh(); return }
        // Logged out shows NeedLogin, and ensurePolling refuses to run in that state.
        if (!ProfileStore.isLoggedIn()) { state = RallyUiState.NeedLogin; return }
        // 先用内存中同一车队的快照绘制，再由 reload 校准。
        if (snapshot == null) {
            // The live snapshot is reused only when it belongs to this ride.
            val live = RallyLive.snapshot?.takeIf { RallyLive.rideId == rideId }
            if (live != null) apply(live)
        }
        scope.launch {
            // The share-off flush runs under NonCancellable, so a stop() during it does not leave
            // the share-off half sent.
            withContext(NonCancellable) { startPrefetch() }
            // 先等 reload 完成，再启动轮询。
            reload().join()
            ensurePolling()
        }
    }

    // 离开页面：停轮询并取消作用域内所有协程。keepArrival=true 时保留到达截止时间（见 keepArrivalForRebuild），否则清除到达状态。
    fun stop(keepArrival: Boolean = false) {
        // pollLoop checks polling after each delay, and cancelChildren below ends it at once as
        // well.
        isVisible = false
        polling = false
        // keepArrival keeps the countdown deadline for a new instance of the same ride, for
        // example when the page is rebuilt; otherwise the countdown is cleared.
        if (keepArrival) keepArrivalForRebuild() else clearArrival()
        // Only children are cancelled, so the scope can still launch work after a later start().
        scope.coroutineContext.cancelChildren()
    }

    // 重建前保留到达截止时间：停掉到达任务，并记下保留时刻。
    private fun keepArrivalForRebuild() {
        // Stamping keptAtMs lets syncArrival in the next instance reuse the deadline only if it
        // picks it up within 5 s.
        arrivalJob?.cancel()
        arrivalJob = null
        val arrival = ARRIVAL_DEADLINES[rideId]
        if (arrival != null) {
            ARRIVAL_DEADLINES[rideId] = arrival.copy(keptAtMs = SystemClock.elapsedRealtime())
        }
    }

    // 暂停轮询：与 stop 相同，但不取消作用域内的协程。
    fun pausePolling(keepArrival: Boolean = false) {
        // In-flight actions and timers keep running. pollLoop exits the next time it checks
        // polling.
        isVisible = false
        polling = false
        if (keepArrival) keepArrivalForRebuild() else clearArrival()
    }

    // 启动轮询：预览、不可见、已在轮询、非成员、已结束或需登录时不启动。
    fun ensurePolling() {
        // The polling flag ensures that only one pollLoop runs; a terminal or login state blocks a
        // restart.
        if (canned == null && isVisible && !polling &&
            state !is RallyUiState.NotMember && state != RallyUiState.Ended && state != RallyUiState.NeedLogin) {
            polling = true
            scope.launch { pollLoop() }
        }
    }

    // 加入车队后：等待重新加载完成，再启动轮询。
    fun joined(): Job = scope.launch { reload().join(); ensurePolling() }

    /**
     * Makes sure only one delayed consent prompt is pending at a time.
     */
    private var consentPromptScheduled = false

    /** 自适应轮询:Disabled 时每 60s,否则按快照的 pollSeconds(无快照时 10s)。 */
    private suspend fun pollLoop() {
        // The delay comes before the poll, because callers have just polled. For example,
        // pollSeconds 5 waits 5000 ms, and a missing snapshot waits 10 s.
        while (scope.isActive && polling) {
            val delayMs = when {
                state is RallyUiState.Disabled -> 60_000L
                else -> (snapshot?.pollSeconds ?: 10L) * 1000L
            }
            delay(delayMs)
            // Checked again after the wait, so a stop during the delay skips the poll.
            if (!polling) break
            poll(first = false)
        }
    }

    /** 从头重拉快照,再补拉路线几何并恢复轮询;有预览快照时直接返回已完成的 Job。 */
    fun reload(): Job {
        // A completed Job lets callers join() in preview mode without waiting.
        if (canned != null) return Job().apply { complete() }
        return scope.launch {
            // A full fetch comes first, then a geometry retry with the try count reset, then
            // polling is made sure to run.
            poll(first = true)
            retryRouteGeometryNow()
            ensurePolling()
        }
    }

    /** 下拉刷新:重拉期间显示转圈,刷新中不重复触发。 */
    var refreshing by mutableStateOf(false)
        private set
    /**
     * A pull while a refresh is running is ignored; the spinner flag clears even when the reload
     * fails.
     */
    fun pullRefresh() = scope.launch {
        if (refreshing) return@launch
        refreshing = true
        try { reload().join() } finally { refreshing = false }
    }

    /**
     * Steps in order: show any queued start failure, paint placeholder terminal states on a cold
     * start, flag a consent loss, then reuse a fresh live snapshot or fetch one. A fetch can end
     * as Disabled, as an applied snapshot, or in handle().
     */
    internal suspend fun poll(first: Boolean) {
        // 消费本地起停失败缓存:toast 并清(一次性)。
        RallyLive.startFailureFor(rideId)?.let { msg ->
            showToast(msg, ToastKind.FAILURE)
            RallyLive.clearStartFailure()
        }
        // 冷启动尚无快照:用本地记录的禁用原因/终态占位。
        if (first && snapshot == null) {
            // Only on a cold first poll, so a locally recorded disabled or terminal state shows
            // while the fetch below runs. The fetch result can then overwrite it.
            RallyLive.disabledNoticeFor(rideId)?.let { note ->
                disabledNotice = note; state = RallyUiState.Disabled(note)
            }
            when (RallyLive.terminalFor(rideId)) {
                RallyLive.Terminal.NOT_MEMBER -> state = RallyUiState.NotMember()
                RallyLive.Terminal.ENDED -> state = RallyUiState.Ended
                else -> {}
            }
        }

        // 需重新授权:标记授权失效,并清掉本地提示。
        if (RallyLive.terminalFor(rideId) == RallyLive.Terminal.NEED_CONSENT) {
            consentInvalid = true
            RallyLive.clearNotices(rideId)
        }
        // 省流:非首次且 live 快照新鲜时直接用,不再发请求。
        val fresh = if (!first && RallyLive.rideId == rideId && RallyLive.isSnapshotFresh())
            RallyLive.snapshot else null
        // The same resets as a fetched success, except that RallyLive notices are left alone.
        if (fresh != null) {
            disabledNotice = null
            consecutiveFailures = 0
            needLoginBanner = false
            apply(fresh)
            return
        }
        try {
            val snap = Api.service.rallySnapshot(rideId)
            // consecutiveFailures is not reset here. The Disabled state makes pollLoop wait 60 s
            // between polls.
            if (snap.disabled == true) {
                disabledNotice = snap.notice ?: "位置共享已暂停"
                state = RallyUiState.Disabled(disabledNotice!!)
                // 服务端禁用 → 停掉前台共享服务并擦掉本地位置。
                RallyForegroundService.stopAll()
                scrubCoords()
                return
            }
            disabledNotice = null
            consecutiveFailures = 0
            needLoginBanner = false
            RallyLive.clearNotices(rideId)  // 读取成功→清提示
            // Notices are cleared only after a successful read, so a failed poll keeps showing
            // them.
            apply(snap)
        } catch (e: Exception) {
            handle(e, first)
        }
    }

    /**
     * Everything that follows reads the merged snapshot. The ended path returns before syncArrival
     * and the consent prompt.
     */
    private fun apply(snap: RallySnapshot) {
        val merged = merged(snap)
        snapshot = merged
        // Resets the baseline for agoSec and snapshotStale.
        snapshotAtMs = SystemClock.elapsedRealtime()
        // 当前 ride 正在共享 → 清除授权失效标记。
        if (isSharing() && RallyLive.rideId == rideId) {
            consentInvalid = false
        }
        // 不在集合点时复位 arrival 横幅的关闭状态,让再次到达时可重新提示。
        if (!merged.atMeetPoint) arrivalDismissed = false
        // 需要出发选择时退出骑行模式。
        if (merged.needsDepartChoice) ridingMode = false
        maybeAutoNavOnDeparture(merged)
        // 按需加载路线几何。
        scope.launch { loadRouteGeometryIfNeeded() }

        // An ended ride stops polling and the service, forgets local data for the ride and tells
        // intercom. The voice line plays only when stop returns true.
        if (merged.rallyState == "ended") {
            polling = false
            if (RallyForegroundService.stop(rideId, RallyLive.Terminal.ENDED)) {
                RallyVoice.terminal(RallyVoice.Kind.RALLY_CLOSED, "这次集结已结束,位置共享已停止")
            }
            scrubCoords()
            RallyLocalStore.forget(rideId)
            IntercomProvider.noteRideGone(rideId, IntercomLeaveReason.Ended)
            // snapshot is set back to merged, so scrubCoords runs again after the assignment to
            // strip the coordinates it brought back.
            snapshot = merged; state = RallyUiState.Ended; scrubCoords(); return
        }
        state = when (merged.rallyState) {
            "not_opened" -> RallyUiState.NotOpened(merged.canOpen == true)
            else -> RallyUiState.Ready(merged)
        }
        syncArrival()
        promptConsentIfFresh()
    }

    private fun promptConsentIfFresh() {
        // Runs only for a visible Ready page with a share prompt still pending.
        if (!isVisible || state !is RallyUiState.Ready || !RallyLocalStore.sharePromptPending(rideId)) return
        if (presence is RallySharingPresence.NotSharing) {
            if (!consentPromptScheduled) {
                consentPromptScheduled = true
                scope.launch {
                    try {
                        delay(600)                          // 稍等后复核条件再弹授权
                        // Conditions are checked again after the wait. Riding mode, an open
                        // consent dialog, navigation in progress or a disabled service cancel the
                        // prompt, and the pending flag stays for a later snapshot.
                        if (!isVisible || state !is RallyUiState.Ready ||
                            presence !is RallySharingPresence.NotSharing || ridingMode || wantConsent ||
                            navIntent != null || navPlan != null || serviceDisabled) return@launch
                        if (RallyLocalStore.takeSharePrompt(rideId)) askConsent()
                    } finally {
                        // The scheduled flag is cleared even when stop() cancels the wait, so a
                        // later snapshot can schedule again.
                        consentPromptScheduled = false
                    }
                }
            }
        } else {
            // Already sharing or otherwise decided, so the pending prompt is used up without
            // asking.
            RallyLocalStore.takeSharePrompt(rideId)
        }
    }

    /** 未共享车友数(不计自己)。自己未共享、已脱离、有可见性说明或数为 0 时为 null。 */
    val othersNotSharingCount: Int? get() {
        val s = snapshot ?: return null
        if (!isSharing() || s.isDetached || s.visibilityNote != null) return null
        val n = s.members.count { !it.sharing && it.userId != meUserId }
        return if (n > 0) n else null
    }


    /**
     * When the incoming snapshot has members without a position, members that keep their pin
     * take the coordinates they had in the live snapshot of the same ride.
     */
    private fun merged(incoming: RallySnapshot): RallySnapshot {
        // For example, if incoming member A has lat null and keepsPin, and the live snapshot has A
        // at a point, A keeps that point. Members missing from the live snapshot, or without
        // keepsPin, stay without coordinates.
        val live = RallyLive.snapshot
        if (live == null || RallyLive.rideId != rideId) return incoming
        val cur = incoming.members
        // Nothing to carry over while every member reports a position.
        if (cur.none { it.lat == null }) return incoming
        val prev = live.members.associateBy { it.userId }
        return incoming.copy(members = cur.map { m -> prev[m.userId]?.takeIf { m.keepsPin }?.let { m.carryingCoords(it) } ?: m })
    }

    /** Drops every member's coordinates from the snapshot (and the Ready state showing it). */
    internal fun scrubCoords() {
        // Does nothing until a snapshot exists. Non-Ready states are left as they are.
        val s = snapshot ?: return
        val bare = s.copy(members = s.members.map { it.withoutCoords() })
        snapshot = bare
        (state as? RallyUiState.Ready)?.let { state = RallyUiState.Ready(bare) }
    }

    /**
     * Maps a failed poll to the screen: 404 and 410 end the ride locally, 401 asks for a new
     * sign-in, 429 stops nothing; anything else counts as one more consecutive failure.
     */
    private fun handle(e: Exception, first: Boolean) {
        // Non-HTTP errors give a null code and fall through to the failure count.
        val code = (e as? HttpException)?.code()

        when (code) {
            // The same local teardown as leave(), but with the default NotMember reason.
            404 -> {
                state = RallyUiState.NotMember()
                polling = false
                RallyForegroundService.stop(rideId)
                scrubCoords()
                RallyLocalStore.forget(rideId)
                IntercomProvider.noteRideGone(rideId, IntercomLeaveReason.Removed)
                return
            }

            // The same teardown as close().
            410 -> {
                state = RallyUiState.Ended
                polling = false
                RallyForegroundService.stop(rideId, RallyLive.Terminal.ENDED)
                scrubCoords()
                RallyLocalStore.forget(rideId)
                IntercomProvider.noteRideGone(rideId, IntercomLeaveReason.Ended)
                return
            }

            // A 401 before anything loaded becomes the NeedLogin state. Later it only stops
            // polling and shows the banner over the last snapshot.
            401 ->
                if (first && snapshot == null) {
                    state = RallyUiState.NeedLogin
                    polling = false
                    return
                } else {
                    // Live 401: keep the loaded snapshot on screen and show the re-sign-in banner.
                    polling = false
                    needLoginBanner = true
                    return
                }
            // Rate limiting is neither counted nor shown; the next poll is simply attempted.
            429 -> return
        }

        // For example, the third failure in a row sets degraded and the degraded banner. With no
        // snapshot the page shows Failed; a failed first poll with a snapshot shows a toast; a
        // later poll fails silently.
        consecutiveFailures++
        if (snapshot == null) state = RallyUiState.Failed(apiFailure(e, "网络不给力,请稍后重试"))
        else if (first) showToast("没刷新成功 —— 这是上一次拿到的队伍状态。", ToastKind.FAILURE, false)
    }

    /**
     * When the backend reports sharing as disabled: parks the notice, switches to the Disabled
     * state, stops all foreground sharing and scrubs coordinates, then yields null.
     */
    private fun <T> T.rallyResult(disabled: T.() -> Boolean?, notice: T.() -> String?): T? {
        // A false or null disabled flag returns the receiver unchanged. Only an explicit true
        // triggers the teardown below.
        if (disabled() != true) return this

        val s = notice() ?: "位置共享已暂停"
        disabledNotice = s

        state = RallyUiState.Disabled(s)

        RallyForegroundService.stopAll()

        scrubCoords()
        return null
    }

    /** Disabled check for the plain acknowledgements of leave and close. */
    internal fun ack(a: RallyAck) = a.rallyResult(RallyAck::disabled, RallyAck::notice)

    /**
     * Action shape: [busy] blocks a second tap until the call settles, and a failure surfaces
     * a toast built from [failMsg].
     */
    private fun action(failMsg: String, body: suspend () -> Unit) =
        scope.launch {
            // A tap while busy is dropped without any message. stopSharing uses the same flag, so
            // it cannot overlap an action.
            if (busy) return@launch
            busy = true
            try {
                // The outbound call and its local mutation run inside NonCancellable so a
                // request already sent still finishes its local changes.
                withContext(NonCancellable) {
                    body()
                }
            } catch (e: Exception) {
                // The server's message is used when apiErrMsg finds one; otherwise failMsg is
                // shown.
                showToast(apiErrMsg(e, failMsg), ToastKind.FAILURE)
            } finally {
                busy = false
            }
        }

    /** Opens location sharing for this ride through the phone gate, then starts polling. */
    fun open() =
        action("开启失败,请稍后重试") {
            // The open request goes through PhoneGate.guarded. A disabled reply ends the action
            // before anything is stored locally.
            PhoneGate.guarded<RallyCodeResult> {
                Api.service.rallyOpen(rideId)
            }.rallyResult(RallyCodeResult::disabled, RallyCodeResult::notice) ?: return@action
            // Remembering the ride and marking a share prompt lets the first Ready snapshot offer
            // consent through promptConsentIfFresh.
            RallyLocalStore.remember(rideId)
            RallyLocalStore.markSharePrompt(rideId)
            poll(first = true)
            ensurePolling()
        }

    /** Replaces the ride's code; the old one stops working. */
    fun resetCode() =
        action("重置失败,请稍后重试") {
            // A disabled reply ends early, before the toast and re-poll.
            val reply = Api.service.rallyResetCode(rideId)
            reply.rallyResult(RallyCodeResult::disabled, RallyCodeResult::notice)
                ?: return@action
            showToast("已换新码 —— 旧码立刻失效,记得把新码发给队友。", ToastKind.SUCCESS)
            poll(first = true)
        }

    /** Leaves the ride and clears everything kept for it locally. */
    fun leave() =
        action("退出失败,请稍后重试") {
            // After a confirmed leave, the local teardown matches a 404 from polling, but records
            // LEFT as the reason.
            val reply = Api.service.rallyLeave(rideId)
            ack(reply) ?: return@action
            polling = false
            RallyForegroundService.stop(rideId)
            scrubCoords()
            RallyLocalStore.forget(rideId)
            IntercomProvider.noteRideGone(rideId, IntercomLeaveReason.Removed)
            state = RallyUiState.NotMember(NotMemberReason.LEFT)
        }

    /** Ends the ride for everyone and clears everything kept for it locally. */
    fun close() =
        action("结束失败,请稍后重试") {
            // After a confirmed close, the local teardown matches a 410 from polling.
            val reply = Api.service.rallyClose(rideId)
            ack(reply) ?: return@action
            polling = false
            RallyForegroundService.stop(rideId, RallyLive.Terminal.ENDED)
            scrubCoords()
            RallyLocalStore.forget(rideId)
            IntercomProvider.noteRideGone(rideId, IntercomLeaveReason.Ended)
            state = RallyUiState.Ended
        }


    /**
     * Blocks ensureMyLocation from starting a second one-shot fix while one is running.
     */
    internal var locating: Boolean = false

    val me: RallyMember?
        get() = snapshot?.members?.firstOrNull { it.userId == meUserId }

    /**
     * The server roster position comes first, then a fresh device fix. Preview mode never falls
     * back to the device.
     */
    private val myPoint: Pair<Double, Double>?
        get() {
            val me = me
            if (me != null) {
                val lat = me.lat
                val lon = me.lon
                if (lat != null && lon != null) return lat to lon
            }
            if (canned != null) return null
            // 读一次 locateTick,定位刷新时依赖本值的状态跟着重算
            locateTick
            val pt = LastFix.fresh() ?: return null
            return pt.lat to pt.lon
        }

    /**
     * Preview reads its constructor flag; a live ride reads the locally stored arrival marker.
     */
    val naviArrivedAtEnd: Boolean
        get() = if (canned != null) cannedNaviArrived else RallyLocalStore.naviArrivedAtEnd(rideId)

    /**
     * Null when there is no snapshot or no position, and RallyDeparture.decide receives that null.
     */
    private val finishDistM: Double?
        get() {
            val snap = snapshot ?: return null
            val point = myPoint ?: return null
            return RallyDeparture.finishDistance(snap, point.first, point.second, routeEndPoint)
        }

    /**
     * Gathers every input RallyDeparture.decide needs. Without a position the meet distance is
     * computed from null coordinates, and hasPoint is passed as false.
     */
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

    /**
     * Every roster member except me, whatever their sharing state.
     */
    val transferCandidates: List<RallyMember>
        get() = (snapshot?.members ?: emptyList()).filter { it.userId != meUserId }

    val departIAmAway: Boolean
        get() {
            val snap = snapshot ?: return false
            if (snap.meetLat != null && snap.meetLon != null) {
                if (!serverSharing) return false
                if (!snap.arrivedAtMeet && !snap.atMeetPoint) return true
            }
            return false
        }

    /**
     * Without server-side sharing there is no position to judge arrival or departure from.
     */
    val departIAmUnjudged: Boolean
        get() = snapshot != null && !serverSharing

    /**
     * The button is titled only when RallyDeparture finds a run target for this snapshot.
     */
    val departRunButtonTitle: String?
        get() {
            val snap = snapshot
            if (snap != null && RallyDeparture.runTarget(snap, routeEndPoint) != null) return "跑路线"
            return null
        }

    /** 服务端是否已经收到过本端的位置。 */
    val myFixReachedServer: Boolean
        get() {
            // An update time on my roster entry proves the server has a fix. Otherwise preview
            // uses its flag, and a live ride accepts any live snapshot for the same ride.
            val updatedAgo = snapshot?.members?.firstOrNull { it.userId == meUserId }?.updatedAgoSec
            if (updatedAgo != null) return true
            if (canned != null) return cannedPinged
            return RallyLive.rideId == rideId && RallyLive.snapshot != null
        }

    /**
     * Asks for one fix only when the meet point has coordinates, no position is known and no fix
     * request is running.
     */
    fun ensureMyLocation(ctx: Context) {
        if (canned != null) return
        val snap = snapshot
        if (snap != null && snap.meetLat != null && snap.meetLon != null && myPoint == null && !locating) {
            locating = true
            scope.launch {
                try {
                    LastFix.locateOnce(ctx)
                } finally {
                    locating = false
                    // 让 myPoint 重新读取最新定位
                    locateTick++
                }
            }
        }
    }

    /**
     * Bumped after each one-shot fix. myPoint reads it, so dependent state recomputes.
     */
    var locateTick: Int by mutableStateOf(0)
        internal set

    /** 到集合点卡 —— 只返回该不该显示,不启动计时器。 */
    val showArrivalCard: Boolean
        get() {
            // The card needs a visible Ready page, at the meet point, not yet arrived or departed,
            // and not dismissed.
            val snap = snapshot ?: return false
            return isVisible && state is RallyUiState.Ready &&
                snap.atMeetPoint && !snap.arrivedAtMeet && !arrivalDismissed && !snap.departed
        }

    internal var arrivalDismissed: Boolean by mutableStateOf(false)

    /**
     * syncArrival then sees the card hidden and clears the deadline and the timer.
     */
    fun dismissArrival() { arrivalDismissed = true; syncArrival() }

    /** 到集合点卡倒计时的到期点(elapsedRealtime 毫秒)。 */
    var arrivalDeadlineMs: Long? by mutableStateOf<Long?>(null)
        private set

    /**
     * A hidden card clears the countdown only on a visible, loaded page, so an invisible or
     * loading page leaves a kept deadline in place.
     */
    internal fun syncArrival() {
        if (!showArrivalCard) {
            if (isVisible && snapshot != null) clearArrival()
            return
        }
        val now = SystemClock.elapsedRealtime()
        val deadline = arrivalDeadlineMs ?: run {
            // 沿用留下的到期点(留存不超过 5 秒);否则从现在起 30 秒
            val kept = ARRIVAL_DEADLINES[rideId]
            val keptAt = kept?.keptAtMs
            // For example, a deadline kept 3 s ago is reused, while one kept 6 s ago is replaced
            // by now plus 30 s. A null keptAtMs comes from a live instance and is reused as it is.
            val keptDeadline = if (kept != null && (keptAt == null || now - keptAt <= 5_000L)) kept.deadlineMs
            else now + 30_000L
            // Recorded with a null keptAtMs, so it stays valid until keepArrivalForRebuild stamps
            // it or clearArrival removes it.
            ARRIVAL_DEADLINES[rideId] = KeptArrival(keptDeadline, null)
            arrivalDeadlineMs = keptDeadline
            keptDeadline
        }
        // A running timer keeps the deadline it started with.
        if (arrivalJob?.isActive == true) return
        arrivalJob = scope.launch {
            // A deadline already in the past gives a delay of zero or less, which returns at once.
            // The card is checked again before confirming.
            delay(deadline - SystemClock.elapsedRealtime())
            if (showArrivalCard) confirmArrival(automatic = true)
        }
    }

    /**
     * Clears both this instance's deadline and the shared entry, so a rebuild starts a fresh 30 s.
     */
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
            // Only in riding mode and without a pending depart choice. An active arrival countdown
            // wins over a pending transfer.
            val snap = snapshot ?: return null
            if (ridingMode && !snap.needsDepartChoice) {
                arrivalDeadlineMs?.let { return RidingDecision.Arrive(it) }
                if (snap.needsTransferDecision) {
                    return RidingDecision.Transfer(transferFromNickname, snap.transferExpiresAt)
                }
            }
            return null
        }

    /**
     * Uses the first initiator on the roster. A missing or blank name becomes the generic
     * initiator label.
     */
    val transferFromNickname: String
        get() = snapshot?.members?.firstOrNull { it.isInitiator }?.nickname
            ?.takeIf { it.isNotBlank() } ?: "发起人"

    /**
     * 测试夹具用:只在 canned 模式下直接套用快照。
     */
    internal fun fixtureApply(snap: RallySnapshot) {
        // Ignored for live rides, so tests cannot inject snapshots into a real session.
        if (canned == null) return
        apply(snap)
    }

    /**
     * 确认到达 —— 自动触发 / 手动按钮共用。
     */
    fun confirmArrival(automatic: Boolean = false): Job = action("没能确认到达,请稍后重试") {
        // The automatic path skips the haptic, because no one tapped anything.
        val res = Api.service.rallyArrive(rideId)
        rallyResult(res, { it.disabled }, { it.notice }) ?: return@action
        if (!automatic) Haptics.success()
        poll(first = true)
    }

    /**
     * 开跑。已经出发过(alreadyDeparted)只提示,照常 poll。
     */
    fun depart(): Job = action("开跑失败,请稍后重试") {
        // For a ride that has already departed, only a note is shown. Otherwise the toast text
        // depends on whether the meet point has coordinates.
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
        // A 409 becomes an info toast plus a refresh; other HTTP errors are rethrown to action's
        // failure toast.
        try {
            val res = Api.service.rallyFollow(rideId)
            rallyResult(res, { it.disabled }, { it.notice }) ?: return@action                 // disabled
        } catch (e: HttpException) {
            if (e.code() != 409) throw e
            showToast("队伍状态已经变了,刷新一下再看。", ToastKind.INFO)
            poll(first = true)
            return@action
        }
        // After a confirmed follow, any running navigation is stopped, the snapshot is refreshed,
        // and the END intent asks the UI to build a plan to the end.
        NaviActivityHost.current?.stopNavigation("集结:跟上去,改跑自己那条")
        poll(first = true)
        navIntent = RallyNavIntent.END
    }

    /**
     * Backing Compose state for navPlan, so only this class can write it.
     */
    private val navPlanState = mutableStateOf<SegmentPlan?>(null)

    private val navIntentState = mutableStateOf<RallyNavIntent?>(null)

    /** 导航意图，只存内存。 */
    var navIntent: RallyNavIntent?
        get() = navIntentState.value
        private set(value) {
            navIntentState.value = value
        }

    /**
     * Set by buildNavPlan and cleared through clearNavPlan. While it is non-null, requestNav and
     * the auto consent prompt do nothing.
     */
    var navPlan: SegmentPlan?
        get() = navPlanState.value
        private set(value) {
            navPlanState.value = value
        }

    /**
     * Needs a known position. In preview the request is skipped entirely. RallyFinalEnd.claim
     * rejects a second submit, and release runs in finally on every path.
     */
    fun setFinalEnd(): Job = action("没能确认终点,请稍后重试") {
        val point = myPoint
        if (point == null) {
            showToast(
                "还没拿到你的位置,定不了终点 —— 到开阔处等一会儿,或检查定位开关。",
                ToastKind.FAILURE,
            )
            return@action
        }
        canned ?: run {
            if (!RallyFinalEnd.claim()) {
                showToast("正在提交,别急。", ToastKind.INFO)
                return@action
            }
            try {
                // Request errors are caught here, so the toast uses RallyFinalEnd.failureText as
                // its fallback instead of action's generic message.
                val result = try {
                    rallyResult(
                        Api.service.rallyFinalEnd(
                            rideId,
                            RallyFinalEndBody(lat = point.first, lon = point.second),
                        ),
                        { it.disabled },
                        { it.notice },
                    ) ?: return@action
                } catch (error: Exception) {
                    showToast(apiErrMsg(error, RallyFinalEnd.failureText(error)), ToastKind.FAILURE)
                    return@action
                }
                if (result.unchanged == true) {
                    // 终点没变，没占用改动次数。
                    showToast(
                        "终点还是这里 —— 这次没有再改一遍,也没占用次数。",
                        ToastKind.INFO,
                    )
                } else {
                    Haptics.success()
                    val remaining = result.finalEndChangesLeft
                    // For example, 2 remaining gives "还能改 2 次。", zero or less gives the used-up
                    // note, and null adds nothing.
                    val leftNote = when {
                        remaining == null -> ""
                        remaining <= 0 -> "这次集结的终点改动次数已经用完。"
                        else -> "还能改 $remaining 次。"
                    }
                    showToast(
                        "终点已定在这里,队友都收到了。$leftNote",
                        ToastKind.SUCCESS,
                    )
                }
                // 定了终点马上重拉一次快照。
                poll(first = true)
            } finally {
                RallyFinalEnd.release()
            }
        }
    }

    /** 把发起人身份转让给 [userId]。 */
    fun transfer(userId: String): Job = action("没能发出邀请,请稍后重试") {
        // Preview skips the request. The displayed name falls back from the server's toNickname to
        // the roster nickname, then to "他".
        canned ?: run {
            val result = rallyResult(
                Api.service.rallyTransfer(rideId, RallyTransferBody(toUserId = userId)),
                { it.disabled },
                { it.notice },
            ) ?: return@action
            val nickname = result.toNickname?.takeIf { it.isNotBlank() }
                ?: snapshot?.members
                    ?.firstOrNull { it.userId == userId }?.nickname?.takeIf { it.isNotBlank() }
                ?: "他"
            // An invitation already pending gets an info toast with no haptic.
            if (result.alreadyPending == true) {
                showToast("已经邀请过$nickname 了,还在等他回应。", ToastKind.INFO)
            } else {
                Haptics.success()
                showToast(
                    "已邀请$nickname 接受发起人 —— 他同意之后你就变成普通成员,那时可以退出这支队。",
                    ToastKind.SUCCESS,
                )
            }
            poll(first = true)
        }
    }

    /** 被邀请人接受发起人转让。 */
    fun acceptTransfer(): Job = action("没能接受,请稍后重试") {
        // A 403 or 409 means the invitation is gone and is shown as info. Any other HTTP error
        // reaches action's failure toast, and then no poll runs.
        if (canned != null) return@action
        try {
            rallyResult(
                Api.service.rallyTransferAccept(rideId),
                { it.disabled },
                { it.notice },
            ) ?: return@action
            Haptics.success()
            showToast("你现在是这支队的发起人。", ToastKind.SUCCESS)
        } catch (http: HttpException) {
            // 403/409：这份邀请已经不在了，按提示处理，不当成出错。
            if (http.code() == 403 || http.code() == 409) {
                showToast(
                    apiErrMsg(http, "这份转让邀请已经不在了 —— 刷新一下再看。"),
                    ToastKind.INFO,
                )
            } else throw http
        }
        // 两种结果都重拉：成功了要看到自己的新身份，失效了要看最新状态。
        poll(first = true)
    }

    /** 拒绝发起人转让。 */
    fun declineTransfer(): Job = action("没能拒绝,请稍后重试") {
        // Preview skips the request; a disabled reply skips the toast and the re-poll.
        canned ?: run {
            ack(Api.service.rallyTransferDecline(rideId)) ?: return@action
            showToast("已拒绝 —— 这支队还在原发起人手里。", ToastKind.INFO)
            poll(first = true)
        }
    }

  /**
   * Needed by tryAutoOpen. While it is null, auto-open is never tried and the consent dialog is
   * shown instead.
   */
  internal var appCtx: Context? = null
  // 导航预备中:正在定位 / 算路线。
  var navPreparing: Boolean by mutableStateOf(false)
    private set
  /**
   * Lets the UI drop the plan once it has been handed on, so requestNav works again.
   */
  fun clearNavPlan() {
    navPlan = null
  }

  /**
   * True when there is no reason to ask: preview, sharing of any kind, already asked for this
   * ride, or service disabled.
   */
  private fun getSharingDecided(): Boolean =
    canned != null || serverSharing || presence !is RallySharingPresence.NotSharing || RallyLocalStore.sharingAsked(rideId) || serviceDisabled

  /**
   * Follow-up that consentFinished runs once the consent flow ends.
   */
  internal var pendingAfterConsent: RallyPostConsent? = null

  /**
   * 记下已问过分享;没在自动开分享时,先试自动开,不行就弹授权。
   * [then] 在授权结束后接着做。
   */
  fun askConsent(then: RallyPostConsent? = null) {
    // Asked is marked first, so getSharingDecided stays true from now on. While an auto-open is
    // running, the call does nothing more and its follow-up is dropped.
    RallyLocalStore.markSharingAsked(rideId)
    if (!autoOpening) {
      pendingAfterConsent = then
      if (!tryAutoOpen()) { wantConsent = true; return }
    }
  }

  /**
   * 按账号开了自动开分享、且有任一定位权限时,静默起分享,不弹条款。
   * 起了返回 true;否则返回 false,由调用方弹授权。
   */
  private fun tryAutoOpen(): Boolean {
    // Every precondition must hold: an app context, a signed-in account, no disabled service,
    // auto-share turned on for this account, and some location permission. Preview passes only
    // with cannedAutoFlow.
    val ctx = appCtx ?: return false
    val acct = ProfileStore.accountId
    if ((canned != null && !cannedAutoFlow) || acct == null || serviceDisabled) return false
    if (!RallyAutoShare.isOn(acct)) return false
    if (!hasLocationPermission(ctx)) return false
    autoOpening = true
    // tryAutoOpen checks the consent text against the remembered choice and falls back to the
    // consent dialog; it resets autoOpening on every path.
    scope.launch { tryAutoOpen(acct, this@RallyViewModel, ctx) }
    return true
  }

  /** 系统授权回包:通过就起分享,再吃当时登记的后续事。 */
  fun consentFinished(started: Boolean, ctx: Context) {
    // The follow-up runs whether or not sharing started. For example, declining with Nav(MEET)
    // pending still sets navIntent to MEET.
    wantConsent = false
    val post = pendingAfterConsent
    pendingAfterConsent = null
    if (started) {
      RallyLocalStore.clearAutoOpened(rideId)   // 手动开了,清掉自动标记
      autoOpened = false
      didStartSharing(ctx)
    }
    when (post) {
      is RallyPostConsent.Nav -> navIntent = post.intent
      RallyPostConsent.FinalEnd -> confirmFinalEnd = true
      null -> Unit
    }
  }

  /**
   * Returns false for depart, leave, follow and close, which the caller must handle itself.
   */
  fun onAction(kind: RallyActionKind): Boolean = when (kind) {
    RallyActionKind.NAV_MEET -> { requestNav(RallyNavIntent.MEET); true }
    RallyActionKind.NAV_ROUTE -> { requestNav(RallyNavIntent.ROUTE); true }
    RallyActionKind.NAV_END -> { requestNav(RallyNavIntent.END); true }
    RallyActionKind.FOLLOW_MODE -> { ridingMode = true; true }
    RallyActionKind.SET_FINAL_END -> { requestFinalEnd(); true }
    RallyActionKind.DEPART, RallyActionKind.LEAVE, RallyActionKind.FOLLOW, RallyActionKind.CLOSE -> false
  }

  /** 导航入口:分享还没定就先问授权,之后再起导航。 */
  private fun requestNav(next: RallyNavIntent) {
    // Ignored while a plan is being prepared or is waiting, so repeated taps add nothing.
    if (navPreparing || navPlan != null) return
    if (!getSharingDecided()) { askConsent(RallyPostConsent.Nav(next)); return }
    navIntent = next
  }

  /** 终点定稿同样先过授权入口。 */
  fun requestFinalEnd() {
    // Once sharing is decided, only the confirm flag is raised. setFinalEnd does the submit.
    if (!getSharingDecided()) { askConsent(RallyPostConsent.FinalEnd); return }
    confirmFinalEnd = true
  }

  /**
   * 导航入口:定一次位,按 navIntent 算出分段计划。
   * 无论成败,最后都收掉预备态与意图。
   */
  suspend fun buildNavPlan(ctx: Context) {
    // Consumes navIntent. Every exit leaves navIntent null, and the finally also clears
    // navPreparing.
    val intent = navIntent ?: return
    // A stale intent is discarded rather than queued behind the current plan.
    if (navPreparing || navPlan != null) { navIntent = null; return }   // 已在准备或已有计划,丢掉这次意图
    val snap = snapshot ?: run { navIntent = null; return }
    navPreparing = true
    try {
      // A failed one-shot fix shows a toast. The finally block still clears the preparing state.
      val pt = LastFix.locateOnce(ctx) ?: run {
        showToast("还没拿到你的位置,起不了导航 —— 到开阔处等一会儿,或检查定位开关。", ToastKind.FAILURE)
        return
      }
      val plan = when (intent) {
        RallyNavIntent.MEET -> meetPlan(snap, pt)
        RallyNavIntent.ROUTE -> routePlan(snap, routeStart(snap, pt))
        RallyNavIntent.END -> endPlan(snap, pt)
      } ?: return
      // 标上这次约伴,以及是否是去集合点
      navPlan = plan.copy(
        rallyRideId = rideId,
        rallyToEnd = intent != RallyNavIntent.MEET,
      )
    } catch (e: Exception) {
      // Errors from routeDetail or plan building end here as a toast.
      showToast(apiErrMsg(e, "这次没能起导航,请稍后重试"), ToastKind.FAILURE)
    } finally {
      navPreparing = false
      navIntent = null
    }
  }

  /** 去集合点:自己位置 → 集合点,整条一段。 */
  private fun meetPlan(snap: RallySnapshot, pt: AiPlanPt): SegmentPlan? {
    // Without meet coordinates there is nothing to route to, so only a toast is shown.
    val mLat = snap.meetLat
    val mLon = snap.meetLon
    if (mLat == null || mLon == null) {
      // 只有集合点名字、没有坐标时没法导航,提示后不起路线。
      showToast("这条约伴只填了集合点的名字、没有坐标,导航不过去。", ToastKind.FAILURE)
      return null
    }
    val mName = snap.meetPoint?.ifBlank { null } ?: "集合点"
    // A blank meetPoint name falls back to the generic meet-point label.
    return SegmentPlan.entry(pt, AiPlanPt(mLat, mLon, mName), "去集合点,整条一次跑完")
  }

  /**
   * 路线起点:已出发且自己在骑、离集合点不超过 500m 时从集合点起;
   * 否则用自己的位置。
   */
  private fun routeStart(snap: RallySnapshot, mine: AiPlanPt): AiPlanPt {
    // For example, after departure while riding, 320 m from the meet point starts the route at the
    // meet point, while 800 m starts it at my position. The negated comparison also treats a NaN
    // distance as near.
    if (snap.departed && snap.myRideState == "riding") {
      val mLat = snap.meetLat
      val mLon = snap.meetLon
      if (mLat != null && mLon != null) {
        val d = TrackMath.haversine(mine.lat, mine.lon, mLat, mLon)
        if (!(d > 500.0)) return AiPlanPt(mLat, mLon, snap.meetPoint?.ifBlank { null } ?: "集合点")
      }
    }
    return mine
  }

  /**
   * 跟路线走:有路线 id 就取详情照着走;
   * 没有 id 或详情出不了分段就按目的地导航。
   */
  private suspend fun routePlan(snap: RallySnapshot, start: AiPlanPt): SegmentPlan? {
    // A blank routeId counts as none. Errors from routeDetail go up to buildNavPlan.
    val routeId = snap.routeId?.ifBlank { null }
    if (routeId != null) {
      val detail = Api.service.routeDetail(routeId)
      // When a route plan can be built, its last point is replaced by the final end if one is set.
      SegmentPlan.fromRouteDetail(detail, ReplicateApproach.Point(start))
          ?.let { return it.movedToFinalEnd(snap) }
      showToast("这条路线没有可以照着走的路线图,先按目的地导航。", ToastKind.INFO)
    }
    return endPlan(snap, start)   // 兜底:按目的地导航
  }

    /** A single-segment plan from [pt] straight to the rally's end: navEnd first,
     *  otherwise the highest-seq waypoint of the linked route. */
    private suspend fun endPlan(snap: RallySnapshot, pt: AiPlanPt): SegmentPlan? {
        // navEnd coordinates are preferred. Otherwise the linked route's highest-seq waypoint is
        // used, and its name replaces the label when present.
        val end = snap.endPoint?.takeUnless { it.isBlank() } ?: "终点"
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
        // The route detail may have no waypoints; that case shows the same toast as having no
        // route.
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
        // For example, points [A, B, C] become [A, B, finalEnd]. Without a final end, or with an
        // empty plan, the plan is returned unchanged.
        val fe = snap.finalEnd ?: return this
        if (points.isEmpty()) return this
        val label = snap.endPoint?.takeUnless { it.isBlank() } ?: "终点"
        return copy(points = points.dropLast(1) + AiPlanPt(fe.first, fe.second, label))
    }

    /** Once the ride has departed and I'm riding on a visible screen with no
     *  navigation running or pending, opens route navigation once per departure. */
    private fun maybeAutoNavOnDeparture(snap: RallySnapshot) {
        if (canned != null) return // canned snapshots never trigger navigation
        // Without a departure time there is nothing to key the once-per-departure marker on.
        val departedAt = snap.departedAt ?: return
        if (snap.myRideState == "riding" && isVisible &&
            !NaviCompanion.navigating && navPlan == null && !navPreparing && navIntent == null &&
            !RallyLocalStore.autoNavDone(rideId, departedAt)
        ) {
            // The marker is stored before the intent is set, so later snapshots with the same
            // departedAt do not trigger navigation again.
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
        // The name is read before the request, so the toast still has it after the blocked member
        // disappears from the roster.
        val name = snapshot?.members?.firstOrNull { it.userId == userId }?.nickname?.takeUnless { it.isBlank() } ?: "这位队友"
        Api.service.blockUser(BlockBody(userId))
        showToast("已拉黑「$name」。他的路线、约伴对你不再显示,你们在集结里也互相隐形。", ToastKind.SUCCESS)
        poll(first = true)
    }

    /** Reports a member with the given reason. */
    fun reportUser(userId: String, reason: String) = action("举报失败,请稍后再试") {
        // The report carries my own nickname from ProfileStore. No re-poll follows, because the
        // roster is unchanged.
        Api.service.reportUser(userId, ReportBody(reason, nickname = ProfileStore.nickname))
        showToast("已提交举报,感谢反馈。", ToastKind.SUCCESS)
    }

    // ---- Initiator removes a member ----

    fun kick(userId: String) = action("移出失败,请稍后重试") {
        // A disabled reply skips the refresh.
        if (ack(Api.service.rallyKick(rideId, RallyKickBody(userId))) == null) return@action
        poll(first = true) // refresh immediately
    }

    // ---- Stop sharing ----------------------------------

    /** Leaves the rally: clears the auto-open marker first, and the leave itself
     *  runs to completion even if the caller is cancelled. */
    fun stopSharing() = scope.launch {
        // Shares busy with action, so a stop cannot overlap another action. The auto-open marker
        // is cleared before the request, so it is gone even if the leave fails.
        if (busy) return@launch
        busy = true
        RallyLocalStore.clearAutoOpened(rideId)
        autoOpened = false
        try {
            withContext(NonCancellable) {
                // Only the disabled case of the reply is acted on; this method changes no other
                // state and does not stop polling.
                ack(Api.service.rallyLeave(rideId))
            }
        } catch (e: Exception) {
            showToast(apiErrMsg(e, "停止失败,请稍后重试"), ToastKind.FAILURE)
        } finally {
            busy = false
        }
    }

    /** Stops sharing from the riding screen, then leaves riding mode. */
    fun stopSharingFromRiding() = scope.launch {
        // Riding mode is left only after stopSharing finishes, whether it succeeded or not.
        stopSharing().join()
        ridingMode = false
    }

    /**
     * Set by the FOLLOW_MODE action. apply() clears it whenever a depart choice is needed.
     */
    var ridingMode by mutableStateOf(false)
    /**
     * Written only by showRidingAlert, which clears it again after 12 s.
     */
    var ridingAlert by mutableStateOf<String?>(null)
        private set

    companion object {
        /** 集结时间 → 出发统计胶囊(倒计时 / 已过集合),无集结时间或无法解析时返回 null。*/
        fun departureStat(meetTime: String?): StatItem? {
            // For example, 5400 s ahead gives "1小时30" with unit "分" and the label "距集合". 120 s
            // past gives "2" with "分钟" and "已过集合". Zero counts as past.
            val s = Fmt.secondsUntil(meetTime ?: return null) ?: return null
            val (v, u) = elapsed(abs(s))
            return StatItem(v, if (s > 0) "距集合" else "已过集合", u)
        }

        /**
         * Whole minutes are shown below an hour, hours plus minutes below a day, and days plus
         * hours beyond that. For example, 7200 s gives "2" with "小时", and 93600 s gives "1天2" with
         * "小时".
         */
        private fun elapsed(total: Long): Pair<String, String> {
            val m = (total / 60).coerceAtLeast(0)
            if (m < 60) return "$m" to "分钟"
            val h = m / 60
            val mm = m % 60
            return if (h < 24) {
                if (mm == 0L) "$h" to "小时" else "${h}小时$mm" to "分"
            } else {
                val d = h / 24
                val hh = h % 24
                if (hh == 0L) "$d" to "天" else "${d}天$hh" to "小时"
            }
        }
    }

        /**
         * Three named outcomes for an auto-open attempt.
         */
        internal enum class AutoOpen { OPENED, FALLBACK, HANDLED }

        /**
         * No clipboard service gives a failure toast. On API 33 and later the system shows its own
         * copy confirmation, so the toast is only shown below 33.
         */
        fun copyCode(code: String, ctx: Context) {
            val c = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            if (c == null) {
                showToast("复制失败,请手动记下这个码", ToastKind.FAILURE)
                return
            }
            c.setPrimaryClip(ClipData.newPlainText("集结码", code))
            if (Build.VERSION.SDK_INT < 33) showToast("集结码已复制", ToastKind.INFO)
        }

        /**
         * The share text names the meet point. The code is also copied quietly beforehand, and
         * copy failures are ignored.
         */
        fun shareCode(code: String, ctx: Context) {
            // 优先取集合点名;快照缺失时退回「一起骑」。
            val meetPoint = snapshot?.meetPoint ?: "一起骑"
            val text =
                "「${meetPoint}」集结码:$code\n" +
                    "在野径 App 的约伴页点「输集结码」就能加入,骑行中互相看到位置。\n" +
                    "了解野径:${RemoteConfig.shareLandingUrl}"
            // 静默复制兜底:分享面板关掉后码仍在剪贴板,可手动粘贴。
            runCatching {
                (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
                    ?.setPrimaryClip(ClipData.newPlainText("集结码", code))
            }
            // Plain-text send intent, wrapped in a chooser below.
            val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }
            // FLAG_ACTIVITY_NEW_TASK 满足从应用 Context 起 Activity;runCatching 兜住没有任何
            //   可分享应用时的 ActivityNotFoundException,不让分享崩应用。
            runCatching {
                ctx.startActivity(Intent.createChooser(send, "分享集结码").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                // The confirmation toast is shown only below API 33, matching copyCode.
                if (Build.VERSION.SDK_INT < 33) {
                    showToast("已打开分享 · 集结码也已复制", ToastKind.INFO)
                }
            }.onFailure { showToast("没有可用的分享方式,可以先复制再粘贴给队友", ToastKind.FAILURE) }
        }
    /**
     * The follow-up remembered while the consent dialog is open: either confirm a final end, or
     * navigate with a given intent.
     */
    sealed interface RallyPostConsent {
        data object FinalEnd : RallyPostConsent
        data class Nav(val intent: RallyNavIntent) : RallyPostConsent
    }
}
