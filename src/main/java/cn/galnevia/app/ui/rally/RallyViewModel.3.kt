package cn.galnevia.app.ui.rally

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RallyMember
import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.ui.common.Haptics
import cn.galnevia.app.ui.common.StatItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RallyViewModel(
    val rideId: String,
    private val canned: RallySnapshot?,
    private val cannedNoFix: Boolean,
    // 预览时 snapshotStale 的取值。
    private val cannedSnapshotStale: Boolean,
    // 预览时是否启动 ticker。
    private val cannedTicking: Boolean,
    private val scope: CoroutineScope,
) {
    private var polling = false
    private var ticker: Job? = null
    private var arrivalJob: Job? = null

    var needLoginBanner by mutableStateOf(false)
        private set
    var needLoginRequest by mutableStateOf(false)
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

    val noFixNow: Boolean get() = noFix
    // 服务启动后 20s 仍无首个定位，或距上次定位超过 30s → UI 提示数据超时。
    private val noFix: Boolean get() = when {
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
        // 0 means no snapshot time is recorded yet, so the server value is used as is. Example:
        // server says 15 and the snapshot was fetched 25s ago, so the result is 40.
        if (snapshotAtMs == 0L) base
        else base + ((SystemClock.elapsedRealtime() - snapshotAtMs) / 1000).toInt().coerceAtLeast(0)
    }
    val selfAgoSec: Int? get() = agoSec(snapshot?.members?.firstOrNull { it.userId == meUserId }?.updatedAgoSec)
    val agoTick: Int get() = tick
    // 快照过期：超过 60s 未拿到新快照。
    val snapshotStale: Boolean get() = if (canned != null) cannedSnapshotStale else {
        // 读 tick 绑定重组，使 60s 边界到期时重算。
        tick
        snapshotAtMs != 0L && SystemClock.elapsedRealtime() - snapshotAtMs > 60_000
    }

    // 本人在共享中但尚无首个定位（状态为 offline 且无更新时间）。
    fun awaitingFix(m: RallyMember) =
        m.userId == meUserId && presence is RallySharingPresence.Sharing &&
            m.state == "offline" && m.updatedAgoSec == null

    // 时钟：每 10s 自增一次，驱动 age 与 stale 重算；只保留一个活动 job。预览快照下仅 cannedTicking 时启动。
    private fun ensureTicker() {
        if (canned != null && !cannedTicking) return
        // "!= true" covers both a null ticker and one ended by cancelChildren, so a new loop is
        // launched after stop().
        if (ticker?.isActive != true) ticker = scope.launch {
            while (isActive) { delay(10_000); tick++ }
        }
    }

    // 重试关停共享：进行中时忽略重复触发；失败时震动提示，成功后立即拉取一次最新状态。
    fun retryShareOff(): Job = scope.launch {
        if (retryingShareOff) return@launch
        // The flag is set before the first suspension, so a second tap while the request is
        // pending returns at the check above.
        retryingShareOff = true
        try {
            // NonCancellable lets the shut-off request finish even if stop() cancels the scope's
            // children meanwhile; the finally block still clears the flag.
            val ok = withContext(NonCancellable) { retryShareOffCleared() }
            if (!ok) Haptics.error()
            else poll(true)
        } finally {
            retryingShareOff = false
        }
    }

    // 跳转系统的应用通知设置页。
    private fun openNotificationSettings() {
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
        consentInvalid = false
        needLoginBanner = false
        RallyForegroundService.start(ctx, rideId)
        reload()
    }

    // 车队统计：人数、共享中人数（本机按自身共享状态计）与出发时间。
    val stats: List<StatItem>? get() {
        val snap = snapshot ?: return null
        if (snap.members.isEmpty()) return null
        // The local user is left out of the server count and added back through isSharing(), so
        // the local user counts once and follows the local sharing state.
        val sharingCount = snap.members.count { it.sharing && it.userId != meUserId } + if (isSharing()) 1 else 0
        return buildList {
            add(StatItem("${snap.members.size}", "队伍", "人"))
            add(StatItem("$sharingCount", "在共享", "人"))
            Companion.departureStat(snap.meetTime)?.let { add(it) }
        }
    }

    val pageVisible get() = isVisible

    fun start() {
        isVisible = true
        ensureTicker()
        syncArrival()
        // 预览快照：只做同意提示，不加载也不轮询。
        if (canned != null) { promptConsentIfFresh(); return }
        if (!ProfileStore.isLoggedIn()) { state = RallyUiState.NeedLogin; return }
        // 先用内存中同一车队的快照绘制，再由 reload 校准。
        if (snapshot == null) {
            // A live snapshot from a different ride is ignored, so the page never draws another
            // ride's members.
            val live = RallyLive.snapshot?.takeIf { RallyLive.rideId == rideId }
            if (live != null) apply(live)
        }
        scope.launch {
            // Prefetch runs under NonCancellable so it completes even if the page stops first;
            // reload only starts after it returns.
            withContext(NonCancellable) { startPrefetch() }
            // 先等 reload 完成，再启动轮询。
            reload().join()
            ensurePolling()
        }
    }

    // 离开页面：停轮询并取消作用域内所有协程。keepArrival=true 时保留到达截止时间（见 keepArrivalForRebuild），否则清除到达状态。
    fun stop(keepArrival: Boolean = false) {
        isVisible = false
        // ensurePolling only launches a loop while this is false.
        polling = false
        if (keepArrival) keepArrivalForRebuild() else clearArrival()
        // This cancels only the children (ticker, poll loop, pending launches), not the scope, so
        // a later start() can launch again on the same scope.
        scope.coroutineContext.cancelChildren()
    }

    // 重建前保留到达截止时间：停掉到达任务，并记下保留时刻。
    private fun keepArrivalForRebuild() {
        arrivalJob?.cancel()
        arrivalJob = null
        val arrival = ARRIVAL_DEADLINES[rideId]
        if (arrival != null) {
            // Only an existing deadline is stamped; nothing is created when the ride has none.
            ARRIVAL_DEADLINES[rideId] = arrival.copy(keptAtMs = SystemClock.elapsedRealtime())
        }
    }

    // 暂停轮询：与 stop 相同，但不取消作用域内的协程。
    fun pausePolling(keepArrival: Boolean = false) {
        isVisible = false
        polling = false
        if (keepArrival) keepArrivalForRebuild() else clearArrival()
    }

    // 启动轮询：预览、不可见、已在轮询、非成员、已结束或需登录时不启动。
    fun ensurePolling() {
        if (canned == null && isVisible && !polling &&
            state !is RallyUiState.NotMember && state != RallyUiState.Ended && state != RallyUiState.NeedLogin) {
            polling = true
            scope.launch { pollLoop() }
        }
    }

    // 加入车队后：等待重新加载完成，再启动轮询。
    fun joined(): Job = scope.launch { reload().join(); ensurePolling() }
}
