package cn.galnevia.app.navi

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import cn.galnevia.app.data.NavLeg
import cn.galnevia.app.data.NavRoadSwitch
import com.baidu.navisdk.adapter.BNRoutePlanNode
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory

/**
 * 路段切换器:导航中在每个切换点(上/下高速、接驳 → 路线起点)把引导换成下一段的基调或车型。
 *
 * 切换点按途经点序号、坐标、里程三路信号触发([SwitchTrigger]);车型不变只换算路基调,
 * 车型要换或强制接力时经导航页 [NaviActivityHost.relay] 在原地重新规划(接力)。
 * 骑手在原生导航页加/删的途经点、改的终点记在账本里,接力时一并带上。
 *
 * 引导回调来自 SDK 线程,一律投到主线程的 *Runnable 里处理;状态只在主线程读写。
 */
object NaviRoadSwitcher {

    internal val main = Handler(Looper.getMainLooper())

    // —— 切换点队列与接力状态 ——
    internal var pending: MutableList<SwitchPoint> = ArrayList()
    internal var avoidCongestion = false
    internal var viaIndexTrusted = true
    internal var sessionVehicle = NaviVehicle.MOTO
    internal var approachRetry: ApproachRelayRetry? = null
    /** 正在重算 / 接力的切换点;null = 没有在飞的切换。 */
    internal var inFlight: SwitchPoint? = null
    internal var inFlightRelayed = false
    /** 在飞接力串里各链点在新节点串中的位置(RelayViaMerge.Result.chainPos)。 */
    internal var inFlightChainPos: List<Int?>? = null
    /** 随在飞接力一并交给 SDK 的骑手途经点。 */
    internal var inFlightCarried: List<RelayPt> = emptyList()
    internal var retries = 0
    internal var appliedCount = 0

    // —— 车位 / 里程 ——
    internal var lastCar: RelayPt? = null
    internal var lastCarAtMs = 0L
    internal var lastTraveledM = 0.0
    internal var lastRemainM = 0.0
    internal var remainAtRiderChange = 0.0
    internal var riderJumpArmedAtMs = 0L
    internal var remainMissingNoted = false
    internal var viaHeldNoted: Int? = null
    internal var distanceHeldNoted: String? = null

    // —— 骑手在原生页的改动 ——
    internal val riderBook = RiderViaBook()
    /** 与 [riderBook] 的途经点一一对应的 SDK 节点。 */
    internal val riderNodes = ArrayList<BNRoutePlanNode>()
    internal var riderEnd: BNRoutePlanNode? = null
    internal val riderDeleteClicks = RiderDeleteClicks()

    internal var debugFireTask: Runnable? = null
    private var watchdog: Runnable? = null

    /** 换基调等回调的上限;过了按超时失败。 */
    private const val WATCHDOG_MS = 30_000L

    /** 下一个切换点的位置;没有为 null。 */
    val nextSwitchPoint: RelayPt? get() = pending.firstOrNull()?.let { RelayPt(it.lat, it.lon) }

    /** 有切换正在重算 / 接力。 */
    val switchInFlight: Boolean get() = inFlight != null

    // ===== 装载 / 卸载 =====

    /**
     * 服务端切换点 → [SwitchPoint]。[nodeOffset] = 路线起点在 [nodes] 里的下标,
     * [viaOffset] = 路线第 0 个途经点在 SDK 途经点里的序号;[trusted] 为假时不带序号。
     * 每个点的接力串从它所在的途经点开始,直到终点。
     */
    fun points(
        switches: List<NavRoadSwitch>,
        legs: List<NavLeg>,
        nodes: List<BNRoutePlanNode>,
        nodeOffset: Int,
        viaOffset: Int,
        trusted: Boolean,
        approach: Boolean,
        vehicle: NaviVehicle,
    ): List<SwitchPoint> = switches.map { sw ->
        val road = RoadType.of(sw.road)
        val at = if (trusted) nodeOffset + sw.viaIndex + 1 else nearestNode(nodes, RelayPt(sw.lat, sw.lon))
        SwitchPoint(
            viaIndex = if (trusted) viaOffset + sw.viaIndex else null,
            lat = sw.lat, lon = sw.lon, atDistM = sw.atDistM, road = road,
            name = sw.name ?: "",
            nextTo = NaviVoice.nextLegEnd(sw.name, legs),
            relayNodes = at.takeIf { it in 0 until nodes.size - 1 }?.let { nodes.subList(it, nodes.size).toList() },
            // Motorbikes may not ride expressways, so an express stretch is guided as a car.
            relayVehicle = if (road == RoadType.EXPRESS) NaviVehicle.CAR else vehicle,
        ).also { if (approach) Log.i("galnevia", "接驳段切换点 ${logName(it.name)} → $road") }
    }

    private fun nearestNode(nodes: List<BNRoutePlanNode>, p: RelayPt): Int =
        nodes.indices.minByOrNull { i -> ptOf(nodes[i])?.let { RelayGeo.distance(it, p) } ?: Double.MAX_VALUE } ?: -1

    /** 按服务端切换点装上;[extra] 为接驳到路线起点的那一点(可空)。 */
    fun arm(
        switches: List<NavRoadSwitch>,
        legs: List<NavLeg>,
        nodes: List<BNRoutePlanNode>,
        trusted: Boolean,
        avoidCongestion: Boolean,
        vehicle: NaviVehicle,
        viaOffset: Int,
        routeVehicle: NaviVehicle,
        extra: SwitchPoint?,
    ) {
        val pts = points(switches, legs, nodes, viaOffset, viaOffset, trusted, false, routeVehicle)
        armPoints(listOfNotNull(extra) + pts, trusted, avoidCongestion, vehicle)
    }

    /** 装上一组切换点(替换旧的)。 */
    fun armPoints(points: List<SwitchPoint>, trusted: Boolean, avoidCongestion: Boolean, vehicle: NaviVehicle) {
        main.post(ArmPointsRunnable(points, avoidCongestion, trusted, vehicle))
    }

    /** 导航结束:卸下切换器。 */
    fun disarm() {
        main.post(DisarmRunnable())
    }

    // ===== 引导回调入口(任意线程) =====

    fun onLocation(lat: Double, lon: Double) { main.post(OnLocationRunnable(lat, lon)) }

    fun onPassVia(index: Int, dropped: Boolean) { main.post(OnPassViaRunnable(dropped, index)) }

    fun onRemaining(remainDistM: Int) { main.post(RemainingRunnable(remainDistM.toDouble())) }

    fun onTraveled(m: Double) { main.post(TraveledOnMain(m)) }

    fun onReCalcFinished() { main.post(ReCalcFinishedRunnable()) }

    /** 重算 / 接力失败;[report] 为真时记失败诊断。 */
    fun onReCalcFailed(report: Boolean, timedOut: Boolean, cancelled: Boolean) {
        main.post(ReCalcFailedRunnable(report, timedOut, cancelled))
    }

    fun onRiderRouteChange(type: Int, node: BNRoutePlanNode?, index: Int?, ok: Boolean) {
        main.post(RiderRouteChangeOnMain(type, node, index, ok))
    }

    /** 骑手在原生页点了途经点的删除键。 */
    fun onViaDeleteClicked(node: BNRoutePlanNode?) { main.post(RiderViaDeleteClickedOnMain(node)) }

    /** 骑手改了途经点:以此刻剩余里程为基准看之后的上跳。 */
    fun armRiderJump() { main.post(ArmRiderJumpRunnable()) }

    // ===== 调试触发 =====

    fun scheduleDebugFire(simulated: Boolean) { main.post(ScheduleDebugFireOnMain(simulated)) }

    fun debugFire() { main.post(DebugFireRunnable()) }

    internal fun clearDebugFire() {
        debugFireTask?.let(main::removeCallbacks)
        debugFireTask = null
    }

    internal fun clearWatchdog() {
        watchdog?.let(main::removeCallbacks)
        watchdog = null
    }

    // ===== 触发一个切换点(主线程) =====

    internal fun apply(trigger: SwitchTrigger) {
        // One switch at a time; later signals wait until the one in flight settles.
        if (inFlight != null) return
        val p = pending.removeFirstOrNull() ?: return
        val host = NaviActivityHost.current
        Log.i("galnevia", "切换点触发 ${logName(p.name)}($trigger)→ ${p.road} 车型 ${p.relayVehicle}")
        if (p.noticeOnly) {
            appliedCount++
            host?.showRelayBanner(p.bannerText ?: NaviVoice.relayText(p.name, p.nextTo, p.road, false, sessionVehicle == NaviVehicle.MOTO), false)
            NaviDebug.note("切换点 @${p.name.ifBlank { "无名" }}($trigger):只出横幅,不重算")
            return
        }
        if (p.approachFillers != null) approachRetry?.begin(lastTraveledM)
        inFlight = p
        val chain = p.relayNodes
        val relay = chain != null && chain.size >= 2 && (p.forceRelay || p.relayVehicle != sessionVehicle)
        if (!relay) {
            // Same vehicle: only the planning preference changes, the SDK keeps its node chain.
            inFlightRelayed = false
            val prefer = NaviPlanMode.mode(p.road, avoidCongestion, sessionVehicle == NaviVehicle.CAR)
            NaviDebug.note("切换点 @${p.name.ifBlank { "无名" }}($trigger):换基调 ${NaviPlanMode.describe(prefer, sessionVehicle)}")
            armWatchdog()
            val ok = runCatching { BaiduNaviManagerFactory.getRouteGuideManager().reCalcRouteWithPrefer(prefer) }.isSuccess
            if (!ok) onReCalcFailed(report = true, timedOut = false, cancelled = false)
            return
        }
        if (host == null) {
            NaviDebug.note("切换点 @${p.name.ifBlank { "无名" }}:导航页不在,接力发不出去")
            onReCalcFailed(report = false, timedOut = false, cancelled = true)
            return
        }
        // 接力串:车位当起点,骑手途经点按走向并进,骑手改过的终点换到串尾
        val chainPts = chain!!.map { ptOf(it) ?: RelayPt(it.latitude, it.longitude) }
        val merged = RelayViaMerge.merge(chainPts, riderBook.vias, lastCar, listOf(RelayPt(p.lat, p.lon)))
        val riders = riderBook.vias
        val nodes = merged.order.map { s ->
            when (s) {
                is RelayViaMerge.Source.Chain -> chain[s.i]
                is RelayViaMerge.Source.Rider -> riderNodes.getOrNull(s.j) ?: node(RelayPt(riders[s.j].lat, riders[s.j].lon), riders[s.j].name)
            }
        }.toMutableList()
        lastCar?.let { nodes[0] = node(it, "我的位置") }
        riderEnd?.let { nodes[nodes.lastIndex] = it }
        merged.droppedRiders.forEach { d -> NaviDebug.note("接力没带上骑手途经点「${riders[d.index].name}」(${d.why})") }
        inFlightRelayed = true
        inFlightChainPos = merged.chainPos
        inFlightCarried = merged.riderPts(riders)
        val prefer = NaviPlanMode.mode(p.road, avoidCongestion, p.relayVehicle == NaviVehicle.CAR)
        NaviDebug.note("切换点 @${p.name.ifBlank { "无名" }}($trigger):接力 ${nodes.size} 个节点(骑手途经点 ${inFlightCarried.size} 个)" +
            "${NaviPlanMode.describe(prefer, p.relayVehicle)}")
        NaviCompanion.onRelayStart()
        host.relay(nodes, prefer, p.relayVehicle, p.name, p.road)
    }

    private fun armWatchdog() {
        clearWatchdog()
        val w = Runnable {
            watchdog = null
            NaviDebug.note("⚠️ 换基调 ${WATCHDOG_MS / 1000}s 没等到回调 → 按超时失败")
            main.post(ReCalcFailedRunnable(true, true, false))
        }
        watchdog = w
        main.postDelayed(w, WATCHDOG_MS)
    }

    /** 接驳接力放弃:这一点作废,按眼前的路线继续导航到终点。 */
    internal fun giveUpApproach(point: SwitchPoint, retry: ApproachRelayRetry, why: String) {
        approachRetry = null
        Log.w("galnevia", "接驳接力放弃 ${logName(point.name)}($why,试了 ${retry.attempts} 次)")
        NaviDebug.note("❌ 接驳 → 路线接力放弃($why,试了 ${retry.attempts} 次)→ 按眼前的路线导到终点")
        NaviActivityHost.current?.showRelayNotice(ApproachRelay.gaveUpText(retry.attempts), false)
    }

    // ===== 骑手途经点账本 =====

    internal fun resetRiderVias() {
        riderBook.clear()
        riderNodes.clear()
        riderEnd = null
        inFlightCarried = emptyList()
        riderJumpArmedAtMs = 0L
        remainMissingNoted = false
        viaHeldNoted = null
        distanceHeldNoted = null
    }

    /** 车到骑手途经点 [within] 米内即记为到过。 */
    internal fun markRiderPassed(car: RelayPt, within: Double, why: String) {
        riderBook.markPassed(car, within).forEach { NaviDebug.note("骑手途经点「${it.name}」已到过($why)") }
    }

    internal fun removeRiderVia(pt: RelayPt, name: String) {
        val (i, v) = riderBook.remove(pt) ?: run {
            NaviDebug.note("删途经点「$name」:账本里没有(不是骑手加的点)")
            return
        }
        if (i in riderNodes.indices) riderNodes.removeAt(i)
        NaviResumeStore.removeRiderVia(v.lat, v.lon)
        NaviDebug.note("删途经点「${v.name}」:账本去掉(剩 ${riderBook.vias.size} 个)")
    }

    /** 记一个先不交给 SDK(或已交给 SDK:[inSdk])的骑手途经点;30 米内已有返回 false。 */
    fun addDeferredRiderVia(lat: Double, lon: Double, name: String, inSdk: Boolean = false): Boolean {
        val at = riderBook.add(RiderVia(lat, lon, name, inSdk = inSdk)) ?: return false
        val node = node(RelayPt(lat, lon), name)
        if (at >= riderNodes.size) riderNodes.add(node) else riderNodes.add(at, node)
        NaviResumeStore.addRiderVia(lat, lon, name, lastCar)
        return true
    }

    /** 骑手改了途经点:切换点的 SDK 序号全部作废,只靠坐标 / 里程触发。 */
    internal fun invalidateViaIndices(why: String) {
        val pairs = RelayViaPolicy.afterRiderChange(pending.map { RelayViaPolicy.IndexPair(it.viaIndexOrig, it.viaIndex) })
        pending.forEachIndexed { i, p -> p.viaIndex = pairs[i].live }
        if (pending.isNotEmpty()) NaviDebug.note("$why → ${pending.size} 个切换点的途经点序号作废")
    }

    internal fun riderChangeName(type: Int): String = when (type) {
        1 -> "加途经点"
        6 -> "删途经点"
        10 -> "改终点"
        else -> "改路线($type)"
    }

    /** SDK 当前路线的节点坐标;读不到为 null。 */
    fun getCurrentRouteNodes(): List<RelayPt>? = runCatching {
        BaiduNaviManagerFactory.getRouteGuideManager().currentRouteNodes?.mapNotNull { ptOf(it) }
    }.getOrNull()

    // ===== 车位 =====

    internal fun carDistTo(t: SwitchPoint): Double? = lastCar?.let { RelayGeo.distance(it, RelayPt(t.lat, t.lon)) }

    internal fun carAgeS(): Double? = lastCar?.let { (SystemClock.elapsedRealtime() - lastCarAtMs) / 1000.0 }

    /** 车是否还在切换点之前(按它的接力串);判不出为 null。 */
    internal fun carBefore(t: SwitchPoint): Boolean? {
        val car = lastCar ?: return null
        val chain = t.relayNodes?.mapNotNull { ptOf(it) } ?: return null
        return RelayViaPolicy.carBeforeSwitch(car, chain, t.nearM.toDouble())
    }

    // ===== 工具 =====

    /** 节点坐标;非有限值或 (0,0) 为 null。 */
    internal fun ptOf(n: BNRoutePlanNode): RelayPt? {
        val lat = n.latitude
        val lon = n.longitude
        if (!lat.isFinite() || !lon.isFinite() || (lat == 0.0 && lon == 0.0)) return null
        return RelayPt(lat, lon)
    }

    internal fun logName(name: String): String = "「${name.ifBlank { "无名" }}」"

    private fun node(p: RelayPt, name: String): BNRoutePlanNode =
        BNRoutePlanNode.Builder().latitude(p.lat).longitude(p.lon).name(name)
            .nodePrefer(NaviPlanMode.nodePrefer(RoadType.ANY)).build()
}
