/*
 * Process-wide holder for the current trip's supply-reminder state and its capsule. startForTrip
 * resets both, takes a trip number, fetches gap data on an IO coroutine, and posts the result to
 * the main thread. There it is kept only if the trip number is still current and navigation is
 * active. onLocation and disarm also run their work through the main handler, so the posted work
 * of these calls is serialized on that thread. Most other members delegate to the capsule or to
 * the installed state.
 */
package cn.galnevia.app.navi

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import cn.galnevia.app.data.AlongClient
import cn.galnevia.app.data.AlongPhase
import cn.galnevia.app.data.AlongRequest
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.RemoteConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 进程级单例:持有当前行程的沿途补给提醒状态与补给胶囊,导航起步时装上,随定位推进。
 */
object AlongNaviWatch {
    private const val TAG = "galnevia"

    // null = 未装上。
    private var state: AlongWatchState? = null
    // 行程编号:只有当前行程的拉取结果才写入 state,迟回的旧结果丢弃。
    private val trips = TripSeq()
    /**
     * Created on first use. Every posted block runs on the main looper.
     */
    private val main: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Under SupervisorJob, a failed fetch coroutine does not cancel the scope for later trips.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * elapsedRealtime gives the capsule a monotonic clock that keeps counting through device
     * sleep.
     */
    internal val capsule: SupplyCapsuleState = SupplyCapsuleState(SystemClock::elapsedRealtime)
    /** 胶囊当前的显示状态。 */
    internal val capsuleNow get() = capsule.shown

    /** 用给定路点开始本次行程的提醒。 */
    fun startForTrip(raws: List<AlongRequest.Raw>, charge: Boolean, resume: Boolean) {
        startForTrip(charge, resume) { raws }
    }

    /**
     * 开始本次行程:清掉旧状态,后台拉取空档数据后在主线程装上提醒与胶囊。
     * [resume] 为真时不播起步提示。取路点失败、无路点、拉取失败或被锁定时不装提醒。
     */
    fun startForTrip(charge: Boolean, resume: Boolean, raws: () -> List<AlongRequest.Raw>) {
        // 新行程/重算:先清旧状态。
        state = null
        // The capsule is reset before the wanted check, so a trip that is not entitled still
        // clears the previous trip's capsule.
        capsule.beginTrip()
        if (!wanted()) return   // 未付费或未开放沿途权益:不拉取、不播报、不装胶囊
        // The number is taken before launching. A later startForTrip or disarm makes it stale, and
        // the posted block then discards its result.
        val seq = trips.begin()
        scope.launch {
            // If the route supplier throws, the coroutine ends quietly and nothing is installed.
            val c = runCatching { raws() }.getOrNull() ?: return@launch
            if (c.isEmpty()) return@launch   // 无路点:不拉取
            // Only a Loaded phase carries a response. Every other phase ends the coroutine.
            val resp = (AlongClient.fetch(c, charge) as? cn.galnevia.app.data.AlongPhase.Loaded)
                ?.resp ?: return@launch
            if (resp.locked) return@launch
            // If build returns null, state stays null below, and the capsule is not armed.
            val sk = AlongRequest.build(c)
            main.post {
                if (!trips.isCurrent(seq) || !NaviCompanion.navigating) return@post   // 已换行程或已不在导航:丢弃
                var kind: String? = null
                // 续跑时不再播起步提示。
                if (!resume) {
                    // The kind of the spoken start note is recorded so that preSaid can skip the
                    // gap this note already announced.
                    resp.startNote?.takeIf { it.usable }?.let {
                        NaviVoice.queueSupplyNotice(it.text, SupplyBadge.forStartNote(it.kind, charge))
                        kind = it.kind
                    }
                }
                val supply = if (charge) resp.charge else resp.fuel
                state = sk?.let {
                    AlongWatchState.of(it, supply, charge, AlongGapReminder.preSaid(supply?.gaps ?: emptyList(), kind))
                }
                state?.let {
                    capsule.arm(it.stationsKm, charge)
                    Log.i(TAG, "沿途补给:装上长距离无站提醒 + 胶囊(${it.stationsKm.size} 个站)")
                }
            }
        }
    }

    /** 收车:清掉提醒状态和胶囊,结束当前行程。 */
    fun disarm() { main.post { state = null; capsule.disarm(); trips.end(); SupplyViaFlow.reset() } }

    /** 每个定位点推进提醒状态;到点时播报提醒。 */
    fun onLocation(lat: Double, lon: Double) { main.post {
        // A non-null return from alongStep is spoken, with a badge chosen by the state's charge
        // flag.
        state?.let { s -> alongStep(s, capsule, lat, lon, SupplyCapsulePrefs.on)?.let { NaviVoice.queueSupplyNotice(it, SupplyBadge.gap(s.charge)) } }
    } }

    /** 胶囊此刻是否可以显示。 */
    fun capsuleMayShow(): Boolean = capsule.mayShow(SupplyCapsulePrefs.on, wanted())

    /** 是否需要沿途提醒:已付费且有沿途权益。 */
    fun wanted(): Boolean = AlongGapReminder.wantsFetch(MembershipStore.isPaid, RemoteConfig.alongBenefits.isNotEmpty())

    /** 本次行程内隐藏胶囊。 */
    fun hideCapsuleThisTrip() { capsule.hideThisTrip() }

    /**
     * The callback is stored on the capsule itself, so reading it returns whatever the capsule
     * currently holds.
     */
    internal var capsuleListener: ((SupplyCapsuleState.Shown?) -> Unit)?
        get() = capsule.onChange
        set(l) { capsule.onChange = l }

    /** 设置胶囊是否冻结。 */
    var capsuleFrozen: Boolean
        get() = capsule.frozen
        set(v) { capsule.setFrozen(v) }

    /** 胶囊开关改动后同步给胶囊状态。 */
    fun capsuleSwitchChanged() { capsule.switchChanged(SupplyCapsulePrefs.on) }

    /** 定位点投影到路线上的里程(公里);未装上时为 null。 */
    fun projectKm(lat: Double, lon: Double): Double? = state?.projectKm(lat, lon)
    /** 定位点在前方路线上的投影里程(公里);未装上时为 null。 */
    fun projectKmAhead(lat: Double, lon: Double): Double? = state?.projectKmAhead(lat, lon)

    /** 补给面板的站点行;未装上时为空。 */
    fun panelRows(): List<SupplyCapsule.Row> { val s = state ?: return emptyList(); return SupplyCapsule.rows(s.stations, s.lastOnRouteKm ?: 0.0, RemoteConfig.alongViaEnabled) }
    /** 把途经点交给导航 SDK,并记下已交付。 */
    fun handViaToSdk(lat: Double, lon: Double, call: () -> Unit): SupplyVia.Hand = capsule.viaHanded.hand(RelayPt(lat, lon), call)
    /** 撤销途经点的已交付标记。 */
    fun unmarkViaHandedToSdk(near: RelayPt): Boolean = capsule.viaHanded.unmark(near)
}
