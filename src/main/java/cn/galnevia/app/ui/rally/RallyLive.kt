/*
 * Holds the device's rally state in one object as Compose-observable properties, so UI reads what
 * background code writes. begin starts a ride and end stops it; both reset the snapshot, ping
 * count, pending timer, fix data and the motion and route trackers, then notify change listeners.
 * publish stores each server snapshot with its local receipt time. Notices (terminal reason and
 * disabled text) and start failures carry their own ride id, and the ...For accessors return them
 * only for that id.
 */
package cn.galnevia.app.ui.rally

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.data.RallySnapshot
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 本机 rally 状态的唯一事实源（单例）。
 */
object RallyLive {
    /** 本局 id（null = 未加入/已结束）。 */
    var rideId: String? by mutableStateOf(null)
        internal set
    /** 最近一次服务端快照。 */
    var snapshot: RallySnapshot? by mutableStateOf(null)
        private set
    /** 收到快照的时刻（elapsedRealtime ms，0=无快照）。 */
    private var snapshotAtMs: Long by mutableStateOf(0L)
    /**
     * Copy-on-write set: notifyChanged iterates a copy of it, so a listener may add or remove
     * listeners while it is being called without breaking the loop.
     */
    private val changeListeners = CopyOnWriteArraySet<() -> Unit>()
    internal val motion = TeamMotionTracker { SystemClock.elapsedRealtime() }
    internal val routeMemory = TeamRouteMemory()
    /** 终止原因（按 [noticeRideId] 归属）。 */
    var terminal: Terminal? by mutableStateOf(null)
        private set
    /** 禁用提示文案（按 [noticeRideId] 归属）。 */
    var disabledNotice: String? by mutableStateOf(null)
        private set
    /** 提示（[terminal] / [disabledNotice]）所属的 rideId。 */
    var noticeRideId: String? by mutableStateOf(null)
        private set
    /** 上次启动失败的原因。 */
    var startFailure: String? by mutableStateOf(null)
        internal set
    /** 上次启动失败对应的 rideId。 */
    var startFailureRideId: String? = null
        internal set
    /** 启动中的 rideId（非空时 [reporting] 对其为 true）。 */
    @Volatile
    var startingRideId: String? = null
        internal set
    /** 应用 context。 */
    @Volatile internal var appContext: Context? = null
    /** 最近一次定位错误（null=无）。 */
    var lastLocError: Int? by mutableStateOf(null)
        internal set
    /** 最近一次定位时刻（elapsedRealtime ms，0=本局尚无）。 */
    var lastFixAtMs: Long by mutableStateOf(0L)
        internal set
    /** 本局开始时刻（elapsedRealtime ms，0=未在局内）。 */
    var startedAtMs: Long by mutableStateOf(0L)
        internal set
    /**
     * 定位授权态：UNKNOWN=未查；FINE/COARSE=已授权；NONE=未授。
     */
    enum class LocationGrant { UNKNOWN, NONE, COARSE, FINE }

    var locationGrant: LocationGrant by mutableStateOf(LocationGrant.UNKNOWN)
        internal set
    /** 通知是否开启（默认 true）。 */
    var notificationsEnabled: Boolean by mutableStateOf(true)
        internal set
    /** 连续 ping 失败次数。 */
    var pingFailures: Int by mutableStateOf(0)
        internal set
    /** 快照距今秒数（0=无快照）。 */
    val snapshotAgeSec: Int
        get() = if (snapshotAtMs == 0L) 0 else ((SystemClock.elapsedRealtime() - snapshotAtMs) / 1000).toInt()
    /** 当前快照是否在新鲜窗口内（2.5×pollSeconds）。 */
    fun isSnapshotFresh(): Boolean {
        if (snapshotAtMs == 0L) return false
        // Window is pollSeconds times 2.5 s, with pollSeconds taken as 10 when there is no
        // snapshot; pollSeconds 10 gives 25,000 ms, so a snapshot 30 s old is stale.
        val window = (snapshot?.pollSeconds ?: 10) * 2500L
        return (SystemClock.elapsedRealtime() - snapshotAtMs) < window
    }
    /** 当前待定状态起始 elapsedRealtime ms（null=未待定）。 */
    @Volatile
    var pendingSinceMs: Long? = null
        private set
    /**
     * Reads snapshot as the previous one, so it has to run before publish replaces it; a new
     * pending run starts the clock, a continued run keeps it, and any non-pending snapshot resets
     * it to null.
     */
    internal fun trackPending(next: RallySnapshot) {
        if (next.needsDepartChoice) {
            // 已在计时且上一快照也待定 → 保留起始时刻
            if (pendingSinceMs == null || snapshot?.needsDepartChoice != true) {
                pendingSinceMs = SystemClock.elapsedRealtime()
            }
        } else {
            pendingSinceMs = null
        }
    }
    /** 待定累计毫秒（null=未待定）。 */
    fun pendingHeldMs(): Long? = pendingSinceMs?.let { SystemClock.elapsedRealtime() - it }
    /** 待定已满 90s。 */
    val pendingPromptDue: Boolean get() = (pendingHeldMs() ?: 0L) >= 90_000L

    /**
     * The trackers see the members before the snapshot swaps in, so listeners run only after all
     * state is updated.
     */
    internal fun publish(snap: RallySnapshot) {
        motion.observe(snap.members)
        routeMemory.observe(snap.members)
        snapshot = snap
        snapshotAtMs = SystemClock.elapsedRealtime()
        notifyChanged()
    }
    fun addChangeListener(l: () -> Unit) {
        changeListeners.add(l)
    }
    fun removeChangeListener(l: () -> Unit) {
        changeListeners.remove(l)
    }
    // 监听器抛错不影响其余监听器
    private fun notifyChanged() {
        for (l in changeListeners) runCatching { l() }
    }

    /** 局终止原因。 */
    enum class Terminal { ENDED, NOT_MEMBER, NEED_CONSENT, NEED_LOGIN }
    /**
     * Member age adds the server's updatedAgoSec to the local snapshot age: 20 s plus a snapshot 7
     * s old gives 27; a null updatedAgoSec stays null.
     */
    internal fun teamEnv(): TeamEnv = TeamEnv(
        { m -> m.updatedAgoSec?.plus(snapshotAgeSec) },
        motion::heldSec,
        routeMemory::positionKm
    )
    /**
     * True both for the active ride and for a ride that is still starting.
     */
    fun reporting(id: String): Boolean = rideId == id || startingRideId == id
    fun terminalFor(id: String): Terminal? = if (noticeRideId == id) terminal else null
    fun disabledNoticeFor(id: String): String? = if (noticeRideId == id) disabledNotice else null
    internal fun disable(id: String?, notice: String) {
        // A null id attaches the notice to the current ride; moving to a different owner drops any
        // terminal reason that belonged to the old one.
        val owner = id ?: rideId
        if (owner != noticeRideId) terminal = null
        noticeRideId = owner
        disabledNotice = notice
    }
    fun startFailureFor(id: String): String? = if (startFailureRideId == id) startFailure else null
    fun clearStartFailure() {
        startFailure = null
        startFailureRideId = null
    }
    fun openAppSettings() {
        val ctx = appContext ?: return
        runCatching {
            ctx.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
    internal fun clearNotices(id: String) {
        // Notices owned by another ride are kept; only unowned ones or those of id are cleared.
        if (noticeRideId != null && noticeRideId != id) return
        noticeRideId = null; terminal = null; disabledNotice = null
    }
    internal fun begin(id: String) {
        // Clears startingRideId because the ride is now active, and wipes notices and the snapshot
        // left by any previous ride.
        rideId = id; startingRideId = null; terminal = null; disabledNotice = null; noticeRideId = null; snapshot = null; snapshotAtMs = 0L
        pingFailures = 0
        pendingSinceMs = null
        motion.clear(); routeMemory.clear()        // 新局：航向/路线记忆清零
        lastLocError = null; lastFixAtMs = 0L
        startedAtMs = SystemClock.elapsedRealtime()
        notifyChanged()
    }
    internal fun end(t: Terminal? = null) {
        // With a reason, the notice goes to the active ride, otherwise to the one starting;
        // without a reason, existing notices are left in place.
        if (t != null) { noticeRideId = rideId ?: startingRideId; terminal = t }   // 绑定当前 ride，否则启动中的 ride
        rideId = null; startingRideId = null; snapshot = null; snapshotAtMs = 0L
        pingFailures = 0
        pendingSinceMs = null
        motion.clear(); routeMemory.clear()
        lastLocError = null; lastFixAtMs = 0L
        startedAtMs = 0L
        notifyChanged()
    }
}
