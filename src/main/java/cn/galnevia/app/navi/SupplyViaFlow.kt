/*
 * Handles a rider's request to add a supply station as a via point during navigation. It decides
 * whether to hand the station to the Baidu SDK now, log it in the rider ledger for a later
 * segment, or refuse. via() gathers the switcher state, plan() classifies it, and addNow()
 * registers an item in the shared SupplyViaWait before calling the SDK and posting a deadline
 * timer on the main handler. The item is then settled by whichever path reaches it: the SDK's
 * type-1 callback through onRiderRouteChange and onViaAdded, or onDeadline. Both paths log the
 * point into the ledger, and reset() clears pending items and timers together.
 */
package cn.galnevia.app.navi

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import cn.galnevia.app.data.RemoteConfig
import com.baidu.navisdk.adapter.BNRoutePlanNode
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory

object SupplyViaFlow {

    /**
     * ADDED is also returned when the SDK already received this point on this trip, and DEFERRED
     * is returned even when the ledger rejects a duplicate.
     */
    enum class Result { ADDED, DEFERRED, UNAVAILABLE }

    /** 给骑手看的结果提示。 */
    fun resultText(r: Result): String = when (r) {
        Result.ADDED -> "已加为途经点"
        Result.DEFERRED -> "已记下,到那一段自动途经"
        Result.UNAVAILABLE -> "现在加不了,稍后再试"
    }

    /**
     * 决策层(纯函数)。
     * - switching:正在换段 → BUSY
     * - hasSwitch 且 switchKm==null:有下一个切换点,但投影不到沿途路线上 → UNKNOWN
     * - 否则按 SupplyVia.segment 分段:当前段 → CURRENT,其余 → LATER
     */
    internal fun plan(switching: Boolean, hasSwitch: Boolean,
                      switchKm: Double?, stationKm: Double): Plan = when {
        // The order of branches matters: an in-flight switch wins over everything. For example,
        // plan(false, true, null, 3.0) gives UNKNOWN, while plan(false, false, null, 3.0) falls
        // through to SupplyVia.segment with a null switchKm.
        switching -> Plan.BUSY
        hasSwitch && switchKm == null -> Plan.UNKNOWN
        SupplyVia.segment(stationKm, switchKm) == SupplyVia.Segment.CURRENT -> Plan.CURRENT
        else -> Plan.LATER
    }

    internal enum class Plan { BUSY, UNKNOWN, CURRENT, LATER }

    /** 加途经点后等百度回调的时长,过了就自己记账。 */
    internal const val CALLBACK_WAIT_MS = 15_000L

    /**
     * This single main-looper handler carries both the deadline timers and the onMain posts.
     */
    private val main: Handler by lazy { Handler(Looper.getMainLooper()) }
    private val wait = SupplyViaWait()
    /**
     * This is an identity-only object. removeCallbacksAndMessages in reset() matches it, so only
     * this module's deadline timers are dropped.
     */
    private val timerToken = Any()   // 同一个 token 的延时任务可以成批取消

    /**
     * 「途经这里」:按站点在哪一段决定现在交给百度、先记账,还是加不了。只在主线程上做。
     *
     * @param lat 站点纬度
     * @param lon 站点经度
     * @param stationKm 站点在规划路线上的里程
     */
    fun via(stationName: String, lat: Double, lon: Double,
            stationKm: Double): Result {
        // via() must answer synchronously, so a caller off the main thread gets UNAVAILABLE
        // instead of a thread hop.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return Result.UNAVAILABLE
        }
        if (!NaviCompanion.navigating || !RemoteConfig.alongViaEnabled) {
            NaviDebug.note("沿途补给:不在导航中或「途经这里」关着 →「$stationName」没加")
            return Result.UNAVAILABLE
        }
        // 按下一个切换点分段:正在换段或判不出在哪一段时加不了
        val nextSwitchPoint = NaviRoadSwitcher.nextSwitchPoint
        // switchKm is null both when there is no switch point and when projection fails. hasSwitch
        // below tells these two cases apart.
        val switchKm = nextSwitchPoint?.let {
            AlongNaviWatch.projectKmAhead(it.lat, it.lon)
        }
        return when (plan(NaviRoadSwitcher.switchInFlight,
                hasSwitch = nextSwitchPoint != null, switchKm = switchKm,
                stationKm = stationKm)) {
            Plan.BUSY -> {
                NaviDebug.note("沿途补给:正在换段 →「$stationName」现在加不了")
                Result.UNAVAILABLE
            }
            Plan.UNKNOWN -> {
                NaviDebug.note("⚠️ 沿途补给:下一个切换点投影不到沿途路线上" +
                    "(离线超过 2 公里)" +
                    "→ 判不出「$stationName」在哪一段,没加")
                Result.UNAVAILABLE
            }
            Plan.LATER -> {
                // 在后面那段:先记进骑手账本,接力时并进
                val ok = NaviRoadSwitcher.addDeferredRiderVia(lat, lon, stationName)
                NaviDebug.note(if (ok)
                    "沿途补给:「$stationName」在后面那段,先记账,接力时并进"
                else
                    "沿途补给:「$stationName」在后面那段,账本 30 米内已有同一个点,不重复记")
                Result.DEFERRED
            }
            Plan.CURRENT -> addNow(stationName, lat, lon, nextSwitchPoint)
        }
    }

    /** 在当前段:交给百度加为途经点,并登记等它的回调。 */
    private fun addNow(name: String, lat: Double, lon: Double, switchPt: RelayPt?): Result {
        val node = BNRoutePlanNode.Builder()
            .latitude(lat).longitude(lon).name(name)
            .nodePrefer(NaviPlanMode.nodePrefer(RoadType.ANY)).build()
        // The deadline uses uptimeMillis, the same clock postAtTime expects. A call at uptime
        // 100000 gives a deadline of 115000.
        val item = SupplyViaWait.Item(name, RelayPt(lat, lon),
            switchPt, SystemClock.uptimeMillis() + CALLBACK_WAIT_MS)
        // 同一个点这一趟只交给百度一次
        val hand = AlongNaviWatch.handViaToSdk(lat, lon) {
            // The lambda runs only when handViaToSdk actually hands the point over. Registering
            // first lets a callback that fires during addViaNodes still find the item.
            wait.begin(item)   // 先登记再 add,回调归位时才找得到
            BaiduNaviManagerFactory.getRouteGuideManager().addViaNodes(arrayListOf(node))
        }
        // Already returns before any timer is posted. Failed cancels the item that the lambda
        // registered.
        when (hand) {
            // 这一趟已经交给百度加过:不重复加
            SupplyVia.Hand.Already -> {
                NaviDebug.note("沿途补给:「$name」这一趟已经交给百度加过,不重复加")
                return Result.ADDED
            }
            is SupplyVia.Hand.Failed -> {
                // 没加上:撤掉登记
                wait.cancel(item)
                NaviDebug.note("⚠️ 沿途补给:百度加途经点「$name」" +
                    "异常(${hand.err.javaClass.simpleName})→ 现在加不了")
                return Result.UNAVAILABLE
            }
            SupplyVia.Hand.Handed -> {}
        }
        // 到点还没等到百度回调就自己记账;reset() 按 token 成批取消
        main.postAtTime({ onDeadline() }, timerToken, item.deadlineMs)
        NaviDebug.note("沿途补给:途经「$name」交给百度" +
            if (switchPt == null) "(当前段,后面没有切换点)" else "(当前段)")
        return Result.ADDED
    }

    /** 等百度回调超时:记账交给账本自己判重。 */
    private fun onDeadline() {
        // Expiry is decided by the current uptime, so one firing may settle several overdue items.
        // A later firing whose item was already taken by a callback finds nothing for it.
        wait.expire(SystemClock.uptimeMillis()).forEach { item ->
            NaviDebug.note(recordOnTimeout(item.name, item.station) { lat, lon, n ->
                NaviRoadSwitcher.addDeferredRiderVia(lat, lon, n, false)
            })
        }
    }

    /**
     * 百度路线变化回调:type 1 是添加途经点的结果,type 6 是骑手在原生页删了途经点。
     * 都转到主线程处理。
     */
    fun onRiderRouteChange(type: Int, node: BNRoutePlanNode?, ok: Boolean) {
        // pt is null when the node is null or its coordinates are invalid. Type 1 still passes a
        // null pt to onViaAdded, and wait.take decides what that matches.
        val pt = node?.let(::ptOf)
        when (type) {
            1 -> onMain { onViaAdded(pt, ok) }
            // 删了交给百度加过的点:这一趟还能再加
            6 -> if (pt != null) {
                // The name is used only in the log text.
                val name = node?.name ?: ""
                onMain {
                    if (AlongNaviWatch.unmarkViaHandedToSdk(pt)) {
                        NaviDebug.note("沿途补给:骑手在原生页删了交过的" +
                            "「$name」→ 这一趟还能再点「途经这里」")
                    }
                }
            }
        }
    }

    /** 百度添加途经点回调归位:记账,再核对它在节点串里的落位。 */
    private fun onViaAdded(pt: RelayPt?, ok: Boolean) {
        // Once the item is taken here, it is settled by the callback instead of by onDeadline.
        val item = wait.take(pt) ?: return    // 不是本模块在等的点 → 不管
        if (!ok) NaviDebug.note("沿途补给:百度回「添加途经点」失败(「${item.name}」;切换器照样按节点记账)")
        // The ok flag is passed through to the ledger, so a failed SDK add is still recorded.
        NaviDebug.note(recordOnCallback(item.name, item.station, ok,
            NaviRoadSwitcher::addDeferredRiderVia))
        // A null node list is replaced by an empty one, so SupplyVia.check always receives a list.
        val nodes = NaviRoadSwitcher.getCurrentRouteNodes() ?: emptyList()
        NaviDebug.note(checkLine(item.name,
            SupplyVia.check(nodes, item.station, item.switchPt) {
                AlongNaviWatch.projectKm(it.lat, it.lon)
            }))
    }

    /** 落位核对结果的日志文字。 */
    internal fun checkLine(name: String, r: SupplyVia.Check): String = when (r) {
        is SupplyVia.Check.Ok ->
            "沿途补给:途经「$name」进当前段(第 ${r.i} 个节点,切换点第 ${r.j ?: "-"} 个)"
        is SupplyVia.Check.AfterSwitch ->
            "⚠️ 沿途补给:百度把「$name」排在第 ${r.i} 个(切换点第 ${r.j} 个)→ 可能折回"
        is SupplyVia.Check.OutOfOrder ->
            "⚠️ 沿途补给:百度把「$name」排在第 ${r.i} 个(前后节点里程不顺)→ 可能折回"
        // This log line says the ordering could not be verified, not that the add failed.
        SupplyVia.Check.NotFound ->
            "沿途补给:加完读不到节点串里的「$name」,核对不了顺序"
    }

    /** 回调超时时的记账,返回日志文字。 */
    internal fun recordOnTimeout(name: String, station: RelayPt,
                                 record: (lat: Double, lon: Double, name: String) -> Boolean): String =
        "⚠️ 沿途补给:加途经点后 15 秒没等到官方回调 → ${if (record(station.lat, station.lon, name))
            "自己记进骑手账本 + 续导种子(接力时并进)" else "骑手账本里已有,不重复记"}「$name」"

    /** 官方回调归位后的记账,ok=false 也照样记账;返回日志文字。 */
    internal fun recordOnCallback(name: String, station: RelayPt, ok: Boolean,
                                  record: (lat: Double, lon: Double,
                                           name: String, result: Boolean) -> Boolean): String =
        "沿途补给:官方回调到了 → ${if (record(station.lat, station.lon, name, ok))
            "自己记进骑手账本 + 续导种子(接力时并进)" else "骑手账本里已有,不重复记"}「$name」"

    /** 丢弃未归位的登记和未到点的超时任务。 */
    fun reset() {
        // The wait and the handler are cleared together, so no orphan timer fires for an item that
        // is gone.
        wait.reset()
        main.removeCallbacksAndMessages(timerToken)   // 超时任务按 token 成批拿掉
    }

    private fun ptOf(n: BNRoutePlanNode): RelayPt? {
        // Coordinates that are NaN, infinite, or exactly (0,0) give null. For such a node, a
        // type-6 removal is ignored.
        val lat = n.latitude
        val lon = n.longitude
        // 非有限值或 (0,0) 视为无效坐标
        if (lat.isInfinite() || lat.isNaN() || lon.isInfinite() || lon.isNaN() ||
            (lat == 0.0 && lon == 0.0)) return null
        return RelayPt(lat, lon)
    }

    /** 在主线程上执行:已在主线程则直接跑,否则投递到主线程。 */
    private fun onMain(work: () -> Unit) {
        // On the main thread the work runs immediately, before onRiderRouteChange returns.
        if (Looper.myLooper() == Looper.getMainLooper()) work() else main.post { work() }
    }
}
