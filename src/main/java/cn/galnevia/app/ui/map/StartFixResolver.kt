/*
 * Holds the start-point location as Compose state and works in rounds. A round starts when active
 * turns true, on return to foreground while active, when permission becomes usable, or on retry.
 * Each round first shows a recent fresh sample or a seed, and otherwise arms a stall timer.
 * onFrame publishes accepted frames to fix. Each publish resumes callers suspended in
 * awaitRoundResult and resolves an address through PlaceCache. Timer and lookup coroutines capture
 * the round number and drop their result once a newer round has begun.
 */
package cn.galnevia.app.ui.map

import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.data.PlaceCache
import cn.galnevia.app.data.PlaceFormatter
import cn.galnevia.app.data.RegeoPlace
import cn.galnevia.app.navi.NaviDebug
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * 出发点定位的状态源：按轮次接收定位帧，发布本轮结果，并按结果反查地址。
 */
class StartFixResolver(
    private val scope: CoroutineScope,
    /** 重新触发定位会话的钩子（[retry] 时调用）。 */
    private val kick: () -> Unit,
    private val cache: PlaceCache = PlaceCache.shared,
    /** 时钟，默认 `SystemClock.elapsedRealtime`。 */
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
    /** 无可用新鲜样本时的种子来源，参数为上一帧的时间。 */
    private val seedSource: (Long) -> StartFixSample? = ::lastFixSeed,
    private val log: (String) -> Unit = {
        Log.i("galnevia", "startfix $it")
        // start/stop/stalled 开头的日志同时记入 NaviDebug
        if (it.startsWith("start") || it.startsWith("stop") || it.startsWith("stalled")) {
            NaviDebug.note("startfix $it")
        }
    },
    /** 本轮开始后这么久仍无定位 ⇒ [stalled]。 */
    private val stallMs: Long = 10_000,
) {
    /** 是否处于定位中；置为 true 开始一轮，置为 false 停止。 */
    var active: Boolean = false
        set(value) {
            if (value == field) return
            field = value
            if (value) {
                log("start")
                beginRound()
            } else stop("inactive")
        }

    /** 当前定位结果（拿到前为 null）。 */
    var fix by mutableStateOf<StartFixSample?>(null)
        private set

    /** 本轮超过 [stallMs] 仍无定位。 */
    var stalled by mutableStateOf(false)
        private set

    /** 结果的地址；null = 还没地址。 */
    var place by mutableStateOf<RegeoPlace?>(null)
        private set

    /** 最近一次应用的权限快照。 */
    var perm by mutableStateOf(PermSnapshot(false, false, false, true))
        private set

    // 由权限、定位结果、stall 与地址推导出的状态，以及据此得到的行模型。
    val autoState: StartFixState by derivedStateOf {
        StartFixState.resolve(null, perm, fix, stalled, place)
    }
    val rowModel: StartRowModel by derivedStateOf { StartRowModel.of(autoState)!! }

    // Incremented by every beginRound; launched coroutines compare their captured copy against it
    // to tell whether their round is still current.
    private var round = 0
    private var gotFreshThisRound = false
    // Caps logging of non-fresh frames at three per round.
    private var staleLoggedThisRound = 0
    private var stallJob: Job? = null
    // Updated by every frame, fresh or not, and handed to seedSource as the time of the last
    // frame.
    private var lastStreamFrameAtMs = 0L
    // Survives across rounds and is recorded even while inactive, so the next round can reuse it.
    private var latestFresh: StartFixSample? = null
    // Continuations suspended in awaitRoundResult; settleWaiters resumes them all with one shared
    // value.
    private val waiters = mutableListOf<CancellableContinuation<StartFixSample?>>()
    private var tsLagLogged = false
    private val typeCounts = sortedMapOf<Int, Int>() // 本轮 type 计数，停止时清空

    /** 回前台：应用权限快照，定位中则重开一轮。 */
    fun onForeground(p: PermSnapshot) {
        // perm is assigned before beginRound, so the round's judgePlace already uses the new
        // fineness.
        perm = p
        if (active) {
            log("start reason=foreground")
            beginRound()
        }
    }

    /** 切到后台：定位中则停止。 */
    fun onBackground() {
        // active stays true here, so the next onForeground starts a new round on its own.
        if (active) stop("background")
    }

    /** 重试：重开一轮并触发 [kick]。 */
    fun retry() {
        if (!active) return
        log("start reason=retry")
        beginRound()
        kick()
    }

    /** 停止 stall 计时，以 null 结算所有等待者，清空类型计数。 */
    private fun stop(reason: String) {
        stallJob?.cancel()
        stallJob = null
        settleWaiters(null)
        typeCounts.clear()
        log("stop reason=$reason")
    }

    /**
     * 权限变化：变为可用则开一轮，变为不可用则停止，精细度变化则重判地址。
     */
    fun updatePermissions(p: PermSnapshot) {
        val was = perm
        if (p == was) return
        perm = p
        if (!active) return
        if (!was.usable && p.usable) {
            log("start reason=permission")
            beginRound()
        } else if (was.usable && !p.usable) {
            stop("permission")
        } else if (was.fine != p.fine) {
            // Fineness only changes the coarse flag passed to PlaceFormatter.tier, so the address
            // is re-judged without restarting the round.
            judgePlace()
        }
    }

    /** 网络恢复：通知缓存，定位中则重判地址。 */
    fun networkRestored() {
        cache.networkRestored()
        if (!active) return
        log("net restored")
        judgePlace()
    }

    /**
     * 开始一轮：优先沿用 120 秒内的新鲜样本（超过 5 秒的标为 preRound），否则取种子。
     * 有样本则直接作为结果；都没有则启动 stall 计时。
     */
    private fun beginRound() {
        round++
        gotFreshThisRound = false
        staleLoggedThisRound = 0
        tsLagLogged = false
        stalled = false
        place = null
        stallJob?.cancel()
        stallJob = null
        val nowMs = now()
        // 之前拿到过的 fresh 样本优先，否则取种子。
        var srcSample = latestFresh?.takeIf { (nowMs - it.atMs) <= 120_000L }
        if (srcSample != null && srcSample.atMs < nowMs - 5_000L) srcSample = srcSample.copy(preRound = true)
        val display = srcSample ?: seedSource(lastStreamFrameAtMs)
        if (display != null) {
            fix = display
            if (srcSample == null) log("seed age=${(nowMs - display.atMs) / 1000}s")
            // Waiters get the reused or seeded sample at once, so they do not wait for a live
            // frame.
            settleWaiters(display)
            judgePlace()
            return
        } else {
            fix = null
        }
        val r = round
        stallJob = scope.launch {
            delay(stallMs)
            // fix != null means a frame was published before the delay ran out; a different round
            // means this timer is outdated.
            if (!active || r != round || fix != null) return@launch
            stalled = true
            log("stalled")
            settleWaiters(null)
        }
    }

    /**
     * 本轮有结果则立即返回；否则挂起到有结果、stall 或停止（此时为 null）。
     * 已 stall、未在定位或权限不可用时返回 null。
     */
    suspend fun awaitRoundResult(): StartFixSample? {
        fix?.let { return it }
        if (stalled || !active || !perm.usable) return null
        return suspendCancellableCoroutine { cont ->
            waiters.add(cont)
            // Removing the cancelled continuation keeps settleWaiters from resuming it later.
            cont.invokeOnCancellation { waiters.remove(cont) }
        }
    }

    private fun settleWaiters(f: StartFixSample?) {
        if (waiters.isEmpty()) return
        // Iterates a copy and clears the list first, so the list is not changed while it is being
        // walked.
        val list = waiters.toList()
        waiters.clear()
        // Cancelled continuations are skipped.
        for (w in list) if (w.isActive) w.resume(f)
    }

    fun onFrame(s: StartFixSample) {
        lastStreamFrameAtMs = s.atMs
        if (!s.isFresh) {
            if (!active || staleLoggedThisRound >= 3) return
            staleLoggedThisRound++
            log("frame type=${s.locType} accepted=NO")
            return
        }
        // fresh 样本总是记下，供下一轮沿用。
        latestFresh = s
        if (!active) return
        val first = !gotFreshThisRound
        gotFreshThisRound = true
        if (first) log("frame type=${s.locType} accepted=YES live=${if (s.live) "YES" else "NO"} first")
        // The first fresh frame of a round is always published, even at the same spot as a reused
        // preRound fix, so live can turn true; later frames go through shouldPublish.
        if (!first && !StartFixSample.shouldPublish(s, fix)) return
        publish(s)
    }

    private fun publish(f: StartFixSample) {
        stallJob?.cancel()
        stallJob = null
        fix = f
        // A late fix clears an earlier stall.
        if (stalled) stalled = false
        settleWaiters(f)
        judgePlace()
    }

    /** 时间戳钩子，空实现。 */
    fun noteTimestamp(sdkTsMs: Long, nowWallMs: Long) {}

    /**
     * 按定位结果定地址：无法分档则清空；缓存命中直接用；否则清空并异步反查，
     * 完成后若仍是同一轮，按当前结果取缓存。
     */
    private fun judgePlace() {
        if (!active) return
        val f = fix ?: return
        // When PlaceFormatter.tier returns null for this fix, no address is shown.
        if (PlaceFormatter.tier(f.lat, f.lon, f.radiusM, f.live, !perm.fine) == null) {
            place = null
            return
        }
        cache.displayHit(f.lat, f.lon)?.let { place = it; return }
        place = null
        val r = round
        scope.launch {
            // The lookup fills the cache and its return value is not used; the address is then
            // read from the cache for the current fix, which may be newer than f. place stays null
            // if nothing was cached.
            cache.display(f.lat, f.lon)
            if (!active || r != round) return@launch
            val cur = fix ?: return@launch
            place = cache.displayHit(cur.lat, cur.lon)
        }
    }
}
