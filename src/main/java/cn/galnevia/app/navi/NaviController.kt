/*
 * Runs one navigation launch from route request to the navigation page. start() gates on network
 * and engine init (polling every 500 ms), may first ask the server whether the car plan should
 * avoid highways, waits out any earlier in-flight plan, then builds the node list and sends
 * routePlan with a NaviStartHandler and a timeout. The engine's answer comes back through
 * onPlanFailed, which may fall back to car and re-enter start, or through enterNavi, which waits
 * for the host to be in the foreground and then calls launchNow to arm watchers and open
 * NaviActivity. start writes shared state (nodes, approach counts, route road and vehicle) that
 * armSwitches reads later, and the cancelled flag stops every path once set.
 */
package cn.galnevia.app.navi

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.AlongRequest
import cn.galnevia.app.data.AlongRowsLogic
import cn.galnevia.app.data.MotoGateStore
import cn.galnevia.app.data.NetworkState
import cn.galnevia.app.diag.DiagNaviEntry
import cn.galnevia.app.ui.navi.NaviActivity
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.utils.CoordinateConverter
import com.baidu.navisdk.adapter.BNRoutePlanNode
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * 导航启动流水线:SDK 初始化轮询、算路、超时与失败降级,成功后进导航页。
 * 宿主页面只提供界面回调。
 */
class NaviController(internal val plan: SegmentPlan) {

    /** 当前阶段,宿主据此告诉用户停在哪一步。 */
    enum class Stage { ENGINE, WAIT_PREVIOUS, PLANNING }

    /**
     * Counts re-entries of start while the engine is not initialised; it is never reset, so polls
     * made before a car fallback count toward the same MAX_INIT_POLLS limit.
     */
    private var pollCount = 0
    /**
     * Set by cancel, by the plan timeout and when the host dies while waiting on a previous plan;
     * nothing clears it, so after it is set start, enterNavi and launchNow all return at once.
     */
    internal var cancelled = false

    /** 实际发给引擎的车型(接驳段车型优先)。 */
    private var lastVehicle = NaviVehicle.MOTO

    /** 本次启动实际用的车型。 */
    val vehicleUsed: NaviVehicle get() =
        if (routeVehicle == NaviVehicle.CAR) NaviVehicle.CAR else lastVehicle
    /** 路线本身的车型(不含接驳段)。 */
    private var routeVehicle = NaviVehicle.MOTO
    /** 路线段起点处的规划道路偏好。 */
    private var routeStartRoad: RoadType = RoadType.ANY
    /**
     * Full node list last sent to the engine, including the approach part; armSwitches needs it to
     * locate switch points by node position.
     */
    private var lastNodes: List<BNRoutePlanNode> = emptyList()
    /**
     * Route-only nodes (start, route vias, end) from the last start call, handed to switch points
     * so navigation can re-plan the route itself at the relay.
     */
    private var lastRouteNodes: List<BNRoutePlanNode> = emptyList()
    /**
     * Prefer flags from the last routePlan call, read outside this class.
     */
    internal var lastPrefer = 0

    /**
     * Host callbacks; all are optional and are looked up at the moment of each event, so they can
     * be set after construction but before start.
     */
    var onStage: ((Stage) -> Unit)? = null
    var onHint: ((String) -> Unit)? = null
    var onStarted: (() -> Unit)? = null
    /** 失败原因或环境文案。 */
    var onFailed: ((String) -> Unit)? = null

    /**
     * Main-looper handler that carries init polls, previous-plan polls, the timeout and delayed
     * gate notices, so cancel can remove them from one place.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Handler of the request the engine accepted; cleared on success, timeout and cancel, and
     * cancel uses it to withdraw the request from the engine.
     */
    private var pendingHandler: Handler? = null
    /**
     * Set once the car fallback has run; it blocks a second fallback, makes ApproachPolicy treat
     * the approach as non-moto, and stops confirmTrip from confirming the trip.
     */
    private var triedCarFallback = false
    /**
     * Passed to the diagnostic entry and to the along-route watch when it is created.
     */
    var diagResume = false
    private var diagEntry: DiagNaviEntry? = null
    /**
     * Turned on by cancel so no diagnostic events are recorded after the run is dropped.
     */
    private var diagOff = false

    /**
     * The four approach fields are reset and refilled by each start call and are read by
     * armSwitches to place switch points in lastNodes.
     */
    private var approachViaCount = 0
    private var approachFillerCount = 0
    private var approachViasDownsampled = false
    private var viaWasDownsampled = false
    /**
     * Held failure from a moto attempt that may mean moto is unavailable; enterNavi records it
     * only if the car retry in the same run succeeds.
     */
    private var motoFailureEvidence: NaviPlanFailure.Info? = null
    private var carRoadJob: Job? = null
    /**
     * Zero until launchNow has opened the navigation page; cancel only cancels a NaviEntry session
     * when it is set.
     */
    private var entrySession = 0L

    internal fun diagFeed(e: DiagNaviEntry.Event) {
        if (diagOff) return
        // Creates the diagnostic entry on demand, so an event that arrives before start still gets
        // a timeline.
        val entry = diagEntry ?: DiagNaviEntry(diagResume, SystemClock.elapsedRealtime()).also { diagEntry = it }
        entry.note(e, SystemClock.elapsedRealtime())
    }

    /** 防止算路成功被重复投递时重复进导航页。 */
    private var entering = false

    /**
     * Makes confirmTrip act at most once per controller, even if the navigation page reports its
     * start more than once.
     */
    private var confirmSpent = false

    /** 宿主强制指定的车型;null 表示按路线提示。 */
    private var forcedVehicle: NaviVehicle? = null
    /** 汽车规划是否不走高速;null 表示还没问过服务端。 */
    private var carNoHighway: Boolean? = null

    /**
     * 取消流水线:之后的回调不再进导航页。
     */
    fun cancel() {
        // Order matters: the flag is set first so any runnable or coroutine already running sees
        // it, then the car-road job, timeout and previous-plan poll are dropped.
        cancelled = true
        diagOff = true
        carRoadJob?.cancel(); carRoadJob = null
        clearTimeout()
        prevWaitTask?.let(main::removeCallbacks); prevWaitTask = null; prevWaitSinceMs = null
        // Any exception from the SDK while withdrawing the request is ignored so that the rest of
        // cancel still runs.
        pendingHandler?.let { runCatching { BaiduNaviManagerFactory.getRoutePlanManager().removeRequestByHandler(it) } }
        pendingHandler = null
        // A pending foreground observer is detached so a later resume cannot open the navigation
        // page.
        foregroundWait?.let { foregroundLifecycle?.removeObserver(it) }
        foregroundWait = null; foregroundLifecycle = null
        if (entrySession != 0L) NaviEntry.cancel(entrySession)
    }

    /**
     * 触发一次完整的算路+进导航流程。
     */
    fun start(activity: Activity, vehicle: NaviVehicle? = null) {
        // Re-entries from init polling, the car-road query, previous-plan waiting and car fallback
        // all come back here, so every gate below is checked again on each pass.
        if (cancelled) return
        // Starts the diagnostic timeline at the first call, so waits in later re-entries count
        // toward the same entry.
        if (diagEntry == null && !diagOff) diagEntry = DiagNaviEntry(diagResume, SystemClock.elapsedRealtime())
        forcedVehicle = vehicle
        // A forced vehicle wins over the plan hint; re-entries pass the resolved vehicle back in,
        // so after the first poll forcedVehicle holds that value even if the host passed null.
        val planVehicle = vehicle ?: if (plan.vehicleHint == "car") NaviVehicle.CAR else NaviVehicle.MOTO
        routeVehicle = planVehicle
        val approachFrom = plan.approachFrom
        // An approach segment only counts when there is an approach origin and the segment has at
        // least one leg.
        val singleSeg = plan.approachSeg?.takeIf { approachFrom != null && it.legs.isNotEmpty() }
        val approachIsMoto = ApproachPolicy.approachIsMoto(plan.gateEngineDown, triedCarFallback)
        // 接驳段车型:有分段按分段车型,引擎不可骑时改汽车
        val approachVehicle = when {
            // Example: approach present, engine cannot ride moto → CAR; approach present with a
            // segment whose vehicle is "car" → CAR; no approach → the route's own vehicle.
            approachFrom == null -> planVehicle
            !approachIsMoto -> NaviVehicle.CAR
            singleSeg != null -> if (singleSeg.vehicle == "car") NaviVehicle.CAR else NaviVehicle.MOTO
            else -> NaviVehicle.MOTO
        }
        // This is what the engine is asked to plan for; onPlanFailed reads it to decide whether
        // the failure came from a moto attempt.
        lastVehicle = approachVehicle

        if (!NetworkState.hasAnyNetwork()) {
            NaviDebug.note("算路前置闸:没有网络,不发算路")
            diagFeed(DiagNaviEntry.Event.OFFLINE)
            onFailed?.invoke("没有网络连接。搜索和算路需要联网。"); return
        }
        // Engine init is polled at 500 ms steps; with MAX_INIT_POLLS at 60 the run gives up after
        // about 30 seconds.
        if (!NaviEngine.inited) {
            if (pollCount >= MAX_INIT_POLLS) {
                diagFeed(DiagNaviEntry.Event.SDK_NOT_READY)
                onFailed?.invoke(explainEnvironment() ?: "导航还没准备好,请退出 App 重新打开后再试"); return
            }
            // The ENGINE stage is reported only on the first poll, not on every retry.
            if (pollCount == 0) onStage?.invoke(Stage.ENGINE)
            pollCount++
            main.postDelayed({ start(activity, planVehicle) }, 500); return
        }
        // 需要时先问服务端汽车规划是否不走高速,拿到结果再重进 start
        if (carNoHighway == null && ApproachPolicy.carRoadNeeded(
                planVehicle == NaviVehicle.CAR, plan.legs.isNotEmpty(),
                approachFrom != null && singleSeg == null && approachVehicle == NaviVehicle.CAR,
                plan.userCarMode, plan.routeKind)) {
            // The answer is stored in carNoHighway before start is re-entered, so the second pass
            // skips this branch; cancel cancels the job if it is still running.
            carRoadJob = MainScope().launch {
                // For route-kind plans with an approach, only the leg from the approach origin to
                // the route start is asked about; otherwise the whole route from start to the last
                // point, with its vias and the approach origin.
                val b = if (plan.routeKind && approachFrom != null) ApproachPolicy.askCarRoad(approachFrom, plan.start, emptyList(), null)
                        else ApproachPolicy.askCarRoad(plan.start, plan.points.last(), plan.points.dropLast(1), approachFrom)
                if (cancelled) return@launch
                // A null server answer is also passed to noHighway, and the log line treats that
                // case as "yes".
                carNoHighway = ApproachPolicy.noHighway(b)
                NaviDebug.note("汽车回退不走高速:${if (carNoHighway == true) "是" else "否"}${
                    if (b == null) "(服务端没答上来,按是)" else "(服务端判定)"}")
                start(activity, planVehicle)
            }
            return
        }
        // 引擎已鉴权但没有摩托权限:直接按汽车规划
        if ((planVehicle == NaviVehicle.MOTO || approachVehicle == NaviVehicle.MOTO)
            && NaviEngine.auth == NaviEngine.Auth.OK && !NaviEngine.hasMotorPermission) {
            fallbackToCar(activity,
                "摩托路线没算出来,已按汽车规划;路上可能有禁摩路段,请留意现场标志", noteEngineUnavailable = true)
            return
        }
        // 上一笔算路还在飞时不发新的
        if (!waitForPreviousPlan(activity, planVehicle)) return

        // Route points list vias followed by the end; plan.start is kept apart and becomes the
        // first node.
        val vias = plan.points.dropLast(1)
        val end = plan.points.last()
        // noHighwayCar covers a plain car route without segments; noHighwayCarRoute covers a car
        // approach without an approach segment, which gets a national-road prefer on its first
        // node.
        val noHighwayCar = carNoHighway == true && planVehicle == NaviVehicle.CAR
            && plan.legs.isEmpty() && !plan.routeKind
        val noHighwayCarRoute = carNoHighway == true && approachFrom != null
            && singleSeg == null && approachVehicle == NaviVehicle.CAR
        // Each point type becomes a road preference; roads.dropLast(1) lines the preferences up
        // with the vias.
        val roads = plan.types.map { ApproachPolicy.road(it, noHighwayCar) }
        // 途经点超过上限时降采样(无分段接驳时接驳点占一个名额)
        var tailVias = vias; var tailRoads = roads.dropLast(1)
        // Example: with MAX_VIAS at 18 and an approach without segment, 17 slots remain, so 25
        // route vias are cut down to 17.
        val maxVia = MAX_VIAS - (if (approachFrom != null && singleSeg == null) 1 else 0)
        viaWasDownsampled = tailVias.size > maxVia
        if (viaWasDownsampled) {
            val keep = downsampleIdx(tailVias, maxVia)
            val allVias = tailVias
            val allRoads = tailRoads
            tailVias = keep.map { allVias[it] }
            // After downsampling, a kept index with no matching road gets ANY.
            tailRoads = keep.map { if (it in allRoads.indices) allRoads[it] else RoadType.ANY }
        }

        // 路线本身的节点串:起点 + 途经点 + 终点
        val routeNodes = ArrayList<BNRoutePlanNode>(tailVias.size + 2).apply {
            // The route start takes the first road preference and the end takes the last.
            add(node(plan.start, NaviPlanMode.nodePrefer(roads.firstOrNull() ?: RoadType.ANY)))
            tailVias.forEachIndexed { i, p ->
                add(node(p, NaviPlanMode.nodePrefer(if (i in tailRoads.indices) tailRoads[i] else RoadType.ANY)))
            }
            add(node(end, NaviPlanMode.nodePrefer(roads.lastOrNull() ?: RoadType.ANY)))
        }
        // Saved before the approach nodes are added, so the relay at the route start can re-plan
        // only the route.
        lastRouteNodes = routeNodes

        val nodes = ArrayList<BNRoutePlanNode>()
        // Reset each pass so a car fallback does not reuse counts from the earlier moto attempt.
        approachViaCount = 0
        approachFillerCount = 0
        approachViasDownsampled = false
        if (approachFrom != null && singleSeg != null) {
            // 分段接驳:接驳途经点 + 路线起点 + 补进部分路线途经点 + 终点
            val av0 = singleSeg.via
            // Approach vias are capped at MAX_VIAS - 1 (17); they are wrapped as AiPlanPt only to
            // get indices from downsampleIdx, and the kept entries are taken from the original
            // list.
            var av = av0; var dsApp = false
            if (av.size > MAX_VIAS - 1) { dsApp = true; val keep = downsampleIdx(av.map { AiPlanPt(it.lat, it.lon, it.name) }, MAX_VIAS - 1)
                av = keep.map { av0[it] } }
            approachViasDownsampled = dsApp
            // The approach origin takes the road of the first approach leg and the route start
            // takes the road of the last.
            nodes.add(node(approachFrom, NaviPlanMode.nodePrefer(RoadType.of(singleSeg.legs.first().road))))
            for (l in av) nodes.add(node(AiPlanPt(l.lat, l.lon, l.name), NaviPlanMode.nodePrefer(RoadType.of(l.road))))
            nodes.add(node(plan.start, NaviPlanMode.nodePrefer(RoadType.of(singleSeg.legs.last().road))))
            // The free via slots left after the approach vias are filled with evenly chosen route
            // vias, so the engine still sees part of the route shape.
            val fillCount = ApproachRelay.fillerSlots(av.size, MAX_VIAS)
            val filIdx = ApproachRelay.fillerIndices(tailVias.size, fillCount)
            for (i in filIdx) nodes.add(node(tailVias[i], NaviPlanMode.nodePrefer(if (i in tailRoads.indices) tailRoads[i] else RoadType.ANY)))
            nodes.add(node(end, NaviPlanMode.nodePrefer(roads.lastOrNull() ?: RoadType.ANY)))
            approachViaCount = av.size; approachFillerCount = filIdx.size
            NaviDebug.note("复刻接驳(分段):起步节点串 = 接驳途经点 ${av.size} 个 + 路线起点 + 补进路线途经点 ${filIdx.size} 个(路线共 ${tailVias.size} 个)+ 终点")
        } else {
            // 无分段:接驳点放在路线节点串前面
            if (approachFrom != null) nodes.add(node(approachFrom, NaviPlanMode.nodePrefer(if (noHighwayCarRoute) RoadType.NATIONAL else RoadType.ANY)))
            nodes.addAll(routeNodes)
        }
        lastNodes = nodes
        val mgr = BaiduNaviManagerFactory.getRoutePlanManager()
        // Via preferences are only turned on when there is at least one node between the first and
        // the last.
        mgr.setViaPreferRoutePlanEnable(nodes.size > 2)

        val effRoad: RoadType
        // The road for the route start comes from the no-highway rule, then the plan's road hint,
        // then dominantRoad.
        if (noHighwayCar) effRoad = RoadType.NATIONAL
        else {
            val rh = plan.routeRoadHint; effRoad = when (rh) {
                "express" -> RoadType.EXPRESS
                "national" -> RoadType.NATIONAL
                else -> dominantRoad()
            }
        }
        // Stored for armSwitches, which uses it at the relay from approach to route.
        routeStartRoad = effRoad
        // 有分段接驳时,起步基调按接驳段道路定
        val roadEff = if (singleSeg != null) {
            // With an approach segment the overall plan mode follows the approach's road instead
            // of the route's; with no hint, any national leg makes it NATIONAL.
            when (singleSeg.routeRoad) {
                "express" -> RoadType.EXPRESS
                "national" -> RoadType.NATIONAL
                else -> if (singleSeg.legs.any { it.road == "national" }) RoadType.NATIONAL else RoadType.EXPRESS
            }
        } else effRoad
        // The car flag passed here follows the approach vehicle, because that is what the engine
        // plans for first.
        val prefer = NaviPlanMode.mode(roadEff, plan.avoidCongestion, approachVehicle == NaviVehicle.CAR)
        lastPrefer = prefer
        Log.i("galnevia", "算路: 节点 ${nodes.size} 个(降采样=$viaWasDownsampled)基调 ${NaviPlanMode.describe(prefer, approachVehicle)} 摩托权限=${NaviEngine.hasMotorPermission} 接驳=${
            if (approachFrom == null) "无" else if (approachVehicle == NaviVehicle.MOTO) "摩托" else "汽车"}${
            if (singleSeg != null) "(分段 ${singleSeg.legs.size} 腿 / 途经点 $approachViaCount / 补路线途经点 $approachFillerCount)" else ""} 路线车型=$planVehicle 不走高速=${carNoHighway ?: "-"} 覆盖=${plan.forceRoad}")

        // 引擎受理后拿到的在飞标记
        // The ticket is filled after routePlan returns. Messages on the main looper are only
        // handled after start returns, so when start runs on the main thread the handler sees the
        // real ticket.
        val ticket = Ref.LongRef()
        // The handler reports success or failure back to this controller through enterNavi and
        // onPlanFailed.
        val handler = NaviStartHandler(ticket, this, activity, approachVehicle, Looper.getMainLooper())
        onStage?.invoke(Stage.PLANNING)
        NaviDebug.note("车辆信息:${NaviPlanMode.syncMotorInfo(approachVehicle)}")
        // A false return means the engine did not accept the request, so no in-flight mark is
        // taken and no timeout is armed.
        if (!mgr.routePlan(nodes, prefer, NaviPlanMode.vehicleBundle(approachVehicle), handler)) {
            Log.w("galnevia", "算路请求未被引擎接受: ${NaviEngine.authNote}")
            diagFeed(DiagNaviEntry.Event.SDK_NOT_READY)
            onFailed?.invoke(explainEnvironment() ?: "这次没能开始规划路线,请返回重试"); return
        }
        // The shared in-flight mark is taken only after acceptance; waitForPreviousPlan on later
        // runs checks this mark.
        ticket.element = RoutePlanInFlight.shared.accepted(RoutePlanInFlight.Source.START)
        diagFeed(DiagNaviEntry.Event.PLAN_SENT)
        pendingHandler = handler

        // 超时:25 秒起,每个途经点加 2.5 秒,最多 70 秒
        val timeoutMs = (minOf(70.0, tailVias.size * 2.5 + 25.0) * 1000).toLong()
        // Example of the limit: 0 vias give 25 s, 10 vias 50 s, 18 vias reach the 70 s cap. Only
        // route vias after downsampling count.
        timeoutTask = Runnable {
            // Setting cancelled makes a late success from the engine be dropped in enterNavi
            // instead of opening the page.
            cancelled = true
            pendingHandler = null
            runCatching { mgr.removeRequestByHandler(handler) }
            // The age comes from the shared in-flight record when it has one; otherwise the
            // timeout length is shown.
            val age = RoutePlanInFlight.shared.inFlightMs() ?: timeoutMs
            val sec = age / 1000
            diagFeed(DiagNaviEntry.Event.PLAN_TIMEOUT)
            Log.w("galnevia", "算路超时,SDK 这一笔仍在飞(已 $sec 秒)")
            NaviDebug.note("算路超时,SDK 这一笔仍在飞(已 $sec 秒)")
            onFailed?.invoke(explainEnvironment() ?: "路线规划超时了,请返回重试;如果反复出现,截图发给我们")
        }.also { main.postDelayed(it, timeoutMs) }
    }

    private var timeoutTask: Runnable? = null
    /**
     * Safe to call with no timeout pending; it is also callable from outside the class, since it
     * is internal.
     */
    internal fun clearTimeout() { timeoutTask?.let(main::removeCallbacks); timeoutTask = null }

    /**
     * 上一笔算路还在飞时不发新的,每 500 毫秒再看一次,等太久就如实报失败。
     * 返回 true 表示可以发算路。
     */
    private var prevWaitTask: Runnable? = null
    /**
     * Null while no wait is running; set on the first pass that has to wait and used to measure
     * the total wait.
     */
    private var prevWaitSinceMs: Long? = null

    /**
     * Each call checks the shared in-flight record once; when waiting is needed it posts a retry
     * of start after POLL_MS and returns false, so start stops and re-runs all its gates later.
     */
    private fun waitForPreviousPlan(activity: Activity, v: NaviVehicle): Boolean {
        val rpm = RoutePlanInFlight.shared
        val since = prevWaitSinceMs
        // The first check counts as zero wait.
        val wait = if (since == null) 0L else rpm.nowMs() - since
        // An expired mark is taken out of the record here, so the next step can let the plan
        // through; that case is logged.
        val expired = rpm.takeExpired()
        if (expired != null) { val m = "算路在飞标记已过期(${expired / 1000} 秒),放行"; Log.w("galnevia", m); NaviDebug.note(m) }
        when (rpm.nextWaitStep(wait)) {
            // GO clears the wait state so a later start call begins a fresh wait.
            RoutePlanInFlight.WaitStep.GO -> { if (since != null && expired == null) NaviDebug.note("上一笔算路已结束(等了 ${wait / 1000} 秒)→ 接着算"); prevWaitSinceMs = null; prevWaitTask = null; return true }
            RoutePlanInFlight.WaitStep.GIVE_UP -> { prevWaitSinceMs = null; prevWaitTask = null
                val m = "等了 ${wait / 1000} 秒上一笔算路(${rpm.inFlightSource()?.label ?: "?"})仍在飞 → 不发,如实告知骑手"; Log.w("galnevia", m); NaviDebug.note(m)
                diagFeed(DiagNaviEntry.Event.SDK_NOT_READY)
                // Giving up reports failure without sending, so two plans are not in flight
                // together.
                onFailed?.invoke("上一次路线规划还没结束,请稍后再试;一直这样的话,请退出野径重新打开"); return false }
            RoutePlanInFlight.WaitStep.WAIT -> {}
        }
        // 宿主已销毁:作废这一趟
        if (activity.isFinishing || activity.isDestroyed) { cancelled = true; prevWaitSinceMs = null; prevWaitTask = null
            NaviDebug.note("等上一笔算路期间宿主已销毁(等了 ${wait / 1000} 秒)→ 作废"); return false }
        // The wait is logged and WAIT_PREVIOUS reported only once, on the pass that starts the
        // wait.
        if (since == null) {
            prevWaitSinceMs = rpm.nowMs()
            val m = "上一笔算路(${rpm.inFlightSource()?.label ?: "?"})还在飞(已 ${(rpm.inFlightMs() ?: 0L) / 1000} 秒)→ 不发新的,等它结束(最多 30 秒)"; Log.w("galnevia", m); NaviDebug.note(m)
            onStage?.invoke(Stage.WAIT_PREVIOUS)
        }
        // The retry clears its own slot before re-entering start, so cancel does not try to remove
        // a runnable that has already run.
        val t = Runnable { prevWaitTask = null; start(activity, v) }
        prevWaitTask = t
        main.postDelayed(t, RoutePlanInFlight.POLL_MS)
        return false
    }

    /**
     * Returns null when neither network nor engine auth explains a failure, letting callers fall
     * back to their own text.
     */
    internal fun explainEnvironment(): String? {
        if (!NetworkState.onlineNow()) return "没有网络连接。搜索和算路需要联网。"
        return NaviEngine.authFailureText()
    }

    internal fun onPlanFailed(activity: Activity, code: Int, subCode: Int, text: String?) {
        // Based on the approach vehicle actually sent, not on the route's vehicle.
        val fromMoto = lastVehicle == NaviVehicle.MOTO
        val fail = NaviPlanFailure.classify(code, subCode, text)
        // 环境问题优先归因,不降级
        val env = if (!NetworkState.hasAnyNetwork()) "没有网络连接。搜索和算路需要联网。" else NaviEngine.authFailureText()
        if (env != null) {
            Log.w("galnevia", "算路失败 code=$code(${fail.name}),按环境归因:$env")
            NaviDebug.note(NaviPlanFailure.breadcrumb(fail, fromMoto, false, subCode, text) + " → 环境归因:$env")
            diagFeed(DiagNaviEntry.Event.SDK_FAILED)
            onFailed?.invoke(env)
            return
        }
        // 摩托失败且还没试过汽车时降级为汽车
        val degrade = if (fromMoto && !triedCarFallback) fail.degradeNote else null
        Log.w("galnevia", "算路失败 code=$code(${fail.name}) 子码=$subCode text=$text vehicle=$lastVehicle")
        NaviDebug.note(NaviPlanFailure.breadcrumb(fail, fromMoto, degrade != null, subCode, text))
        diagFeed(if (degrade != null) DiagNaviEntry.Event.SDK_FAILED_DEGRADING else DiagNaviEntry.Event.SDK_FAILED)
        if (degrade != null) {
            val permission = fail.kind == NaviPlanFailure.Kind.MOTO_PERMISSION
            // 权限失败当场记下;其它可能说明摩托不可用的失败留作证据,汽车算成功后再记
            motoFailureEvidence = if (permission || !fail.mayIndicateMotoUnavailable) null else fail
            fallbackToCar(activity, degrade, noteEngineUnavailable = permission)
            return
        }
        // With no degrade, the message still prefers an environment cause checked once more at
        // this point.
        onFailed?.invoke(explainEnvironment() ?: fail.message)
    }

    private fun fallbackToCar(activity: Activity, note: String, noteEngineUnavailable: Boolean) {
        // Set before start runs so that ApproachPolicy already sees the fallback when choosing the
        // approach vehicle.
        triedCarFallback = true
        if (noteEngineUnavailable) NaviEngine.noteMotoUnavailable(note)
        onHint?.invoke(note)
        // Passing CAR forces both the route and the approach to car on the new pass, which also
        // makes vehicleUsed report CAR.
        start(activity, vehicle = NaviVehicle.CAR)
    }

    private var foregroundWait: LifecycleEventObserver? = null
    private var foregroundLifecycle: Lifecycle? = null

    /**
     * 算路成功:宿主在前台就进导航页,否则等回到前台再进。
     */
    internal fun enterNavi(activity: Activity, v: NaviVehicle) {
        // Dropped after cancel or timeout; the entering flag then guards against the same success
        // arriving twice.
        if (cancelled) return
        if (entering) {
            NaviDebug.note("navi-entry 算路成功被重复投递 → 忽略(这一趟已在进导航页)")
            return
        }
        entering = true
        pendingHandler = null
        // A moto success marks moto as available; a car success records held moto evidence only
        // once and then clears it.
        if (v == NaviVehicle.MOTO) NaviEngine.noteMotoAvailable()
        else motoFailureEvidence?.let { ev ->
            motoFailureEvidence = null
            NaviEngine.noteMotoUnavailable("上次摩托算路失败(错误码 ${ev.code}),同一趟改按汽车算成功")
        }
        launchWhenForeground(activity, v)
    }

    private fun launchWhenForeground(activity: Activity, v: NaviVehicle) {
        // A host that is not a LifecycleOwner is treated as resumed and launches at once.
        val lc = (activity as? LifecycleOwner)?.lifecycle
        val host = when {
            lc == null -> NaviEntryWatch.Host.RESUMED   // 无生命周期可查,按前台处理
            lc.currentState == Lifecycle.State.DESTROYED -> NaviEntryWatch.Host.DESTROYED
            lc.currentState.isAtLeast(Lifecycle.State.RESUMED) -> NaviEntryWatch.Host.RESUMED
            else -> NaviEntryWatch.Host.NOT_RESUMED
        }
        // NaviEntryWatch decides from host state and the cancelled flag; only WAIT falls through
        // to attach an observer.
        when(NaviEntryWatch.launchStep(host,cancelled)){NaviEntryWatch.LaunchStep.LAUNCH->{launchNow(activity,v); return}
            NaviEntryWatch.LaunchStep.ABORT->{NaviDebug.note("navi-entry 宿主已销毁 → 作废(不装载、不扣、不起页)"); return}
            NaviEntryWatch.LaunchStep.WAIT->Unit}
        val waitT0 = SystemClock.elapsedRealtime()
        NaviDebug.note("navi-entry 等前台:宿主 ${lc?.currentState} → 回到前台再进导航页(等待卡照常)")
        val obs = object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // Only resume and destroy end the wait; other events return early and leave the
                // observer attached.
                val h2=when(event){Lifecycle.Event.ON_RESUME->NaviEntryWatch.Host.RESUMED;Lifecycle.Event.ON_DESTROY->NaviEntryWatch.Host.DESTROYED;else->return}
                // The observer removes itself before acting, so it fires at most once, and it
                // clears the fields cancel would otherwise use.
                source.lifecycle.removeObserver(this); foregroundWait = null; foregroundLifecycle = null
                val secs=NaviEntryWatch.secs(SystemClock.elapsedRealtime()-waitT0)
                when(NaviEntryWatch.launchStep(h2,cancelled)){
                    NaviEntryWatch.LaunchStep.LAUNCH->{NaviDebug.note("navi-entry 回到前台(等了 ${secs}s)→ 进导航页");launchNow(activity,v)}
                    else->NaviDebug.note("navi-entry 等前台期间${if (cancelled) "骑手取消" else "宿主销毁"}(等了 ${secs}s)→ 作废(不装载、不扣、不起页)")
                }
            }
        }
        // The fields are stored so cancel can detach the observer if the run is cancelled while
        // waiting.
        foregroundWait = obs; foregroundLifecycle = lc; lc?.addObserver(obs)
    }

    /**
     * 取 SDK 当前选中路线的形状点;拿不到或不足两个点时返回 null。
     */
    private fun sdkRouteShape(): SdkRouteAlong.Shape? {
        // Any exception from the SDK makes the shape null, and the same log path runs as for a
        // missing route.
        val shape = runCatching {
            val mgr = BaiduNaviManagerFactory.getRoutePlanManager()
            val info = mgr.routePlanInfo ?: return@runCatching null
            val lists = info.routeInfoLatLngLists ?: emptyList()
            if (lists.isEmpty()) return@runCatching null
            // SdkRouteAlong picks which of the returned routes to use from the selected route id.
            val idx = SdkRouteAlong.routeIndex(mgr.selectRouteId, lists.size)
            // Nested point lists are flattened into one line; null lists and sublists are skipped.
            val pts = (lists[idx] ?: emptyList()).flatMap { it ?: emptyList() }
            val tab = info.routeTabInfos?.getOrNull(idx)
            // Length and time come from the tab of the same route and are 0.0 when the tab is
            // missing.
            SdkRouteAlong.Shape(DoubleArray(pts.size) { pts[it].latitude }, DoubleArray(pts.size) { pts[it].longitude },
                tab?.length?.toDouble() ?: 0.0, tab?.passTime?.toDouble() ?: 0.0, lists.size, idx)
        }.getOrNull()
        // A line needs at least two points to be usable.
        if (shape != null && shape.lat.size >= 2) return shape
        val m = "沿途补给:直导拿不到 SDK 路线形状点,这趟不出 ①②③"
        Log.w("galnevia", m); NaviDebug.note(m)
        return null
    }

    /**
     * 直导时用 SDK 路线形状点生成沿途请求;坐标另用官方转换出一份 GCJ-02 读法,
     * 由 SdkRouteAlong 按首尾与起终点的距离选用。对不上时返回 null。
     */
    private fun directAlongRaw(shape: SdkRouteAlong.Shape, s: Pair<Double, Double>, e: Pair<Double, Double>): AlongRequest.Raw? {
        val conv = CoordinateConverter().from(CoordinateConverter.CoordType.COMMON)
        // The callback converts one point at a time; if conversion yields null the raw coordinates
        // are kept, so both readings still have a value.
        val outcome = SdkRouteAlong.build(shape, s, e) { lat, lon ->
            val g = conv.coord(LatLng(lat, lon)).convert()
            if (g != null) g.latitude to g.longitude else lat to lon
        } ?: return null
        val note = buildString {
            append("沿途补给:直导取 SDK 路线 ").append(shape.routeCount)
                .append(" 条,用第 ").append(shape.routeIndex + 1).append(" 条 ").append(shape.lat.size)
                .append(" 点(SDK 长度 ").append(shape.sdkLength).append("、耗时 ").append(shape.sdkTime).append(");")
            when (outcome) {
                is SdkRouteAlong.Far -> append("首尾离起终点 原样 ").append(outcome.offRawM)
                    .append(" 米 / 转换后 ").append(outcome.offConvM).append(" 米,两种读法都对不上(≥ 1000 米),这趟不出 ①②③")
                is SdkRouteAlong.Built -> {
                    val b = outcome.raw
                    append("首尾离起终点 原样 ").append(outcome.offRawM).append(" 米 / 转换后 ").append(outcome.offConvM)
                        .append(" 米,按").append(if (outcome.converted) "GCJ-02 经官方转换" else "原样 BD-09").append("用;")
                        .append(outcome.points).append(" 点 / ").append(b.distM).append(" 米 → durS ").append(b.durS)
                }
            }
        }
        Log.i("galnevia", note)
        // The debug note is posted to the main looper; the Log line above is written in place.
        Handler(Looper.getMainLooper()).post { NaviDebug.note(note) }
        // Far outcomes produce no request, so the along-route watch gets an empty list.
        return (outcome as? SdkRouteAlong.Built)?.raw
    }

    /**
     * Order is voice mode, companion start, switch arming, banner, along-route watch, resume
     * record, then the page; if the page fails to open, the companion is stopped.
     */
    private fun launchNow(activity: Activity, v: NaviVehicle) {
        if (cancelled) return
        NaviVoice.applyVoiceMode(v)
        // Example: route legs of 12000 and 8000 m plus an approach leg of 3000 m give a seed of
        // 23000 m; the approach counts only when there is an approach origin.
        val seedM = (plan.legs.sumOf { it.distM }) + (plan.approachSeg?.takeIf { plan.approachFrom != null }?.legs?.sumOf { it.distM } ?: 0)
        NaviCompanion.start(seedM)
        NaviVoice.armTripNotice(plan.singleNotice?.text, NaviVoice.tripKey(plan.points.lastOrNull()))
        // 切换点围栏
        armSwitches(v)
        RestrictionBannerWatch.arm((plan.approachSeg?.takeIf { plan.approachFrom != null }?.legs ?: emptyList()) + plan.legs)
        val wantCharge = AlongRowsLogic.wantsCharge()
        // Direct trips are told apart by leg and point counts; they have no segment polylines to
        // send.
        if (SdkRouteAlong.isDirect(plan.legs.size, plan.points.size)) {
            // 直导没有分段折线,沿途请求改用 SDK 路线形状点
            val shape = if (AlongNaviWatch.wanted()) sdkRouteShape() else null
            val s = plan.start.lat to plan.start.lon
            val e = plan.points.last().let { it.lat to it.lon }
            AlongNaviWatch.startForTrip(wantCharge, diagResume) {
                listOfNotNull(shape?.let { directAlongRaw(it, s, e) })
            }
        } else {
            val rawSegs = plan.legs.map { AlongRequest.Raw(it.polyline, it.distM, it.durS) }
            AlongNaviWatch.startForTrip(rawSegs, wantCharge, diagResume)
        }
        // Either debug flag turns on simulation.
        val sim = NaviDebug.simulateNavi || NaviDebugFlags.simulateNavi
        val session = NaviCompanion.session
        // 模拟导航不留恢复记录
        if (!sim) NaviResumeStore.stage(activity, session, NaviResumeStore.seedOf(plan,
            plan.userCarMode || forcedVehicle == NaviVehicle.CAR))
        val intent = Intent(activity, NaviActivity::class.java)
            .putExtra("naviEntry", session)
            .putExtra("simulate", sim)
            .putExtra("dest", plan.destName)
            .putExtra("sourceRoute", plan.sourceRouteId)
            .putExtra("sourceTitle", plan.sourceRouteTitle)
            .putExtra("rallyRideId", plan.rallyRideId)
            .putExtra("rallyToEnd", plan.rallyToEnd)
            .putExtra("quietExit", plan.quietExit)
            .putExtra("arrivalTag", plan.arrivalTag)
        // The pair holds the notice text and whether it is a warning; the warning flag later
        // delays the gate notice.
        val startNotice = plan.startNotice(vehicleUsed)
        startNotice?.let {
            intent.putExtra("startNotice", it.first).putExtra("startNoticeWarn", it.second)
        }
        // The approach notice depends on whether the rider joins the route midway or goes to its
        // start.
        if (plan.approachFrom != null) intent.putExtra("approachNotice",
            if (plan.joinedMidRoute) "先前往路线上离你最近的点,到了自动接上路线"
            else ApproachCopy.start(plan.start.name))
        NaviDebug.note("navi-entry 起页前:第 $session 程已装载 → startActivity")
        // On failure the companion is stopped and no session is recorded, so cancel will not try
        // to end a NaviEntry session.
        try { activity.startActivity(intent) } catch (e: Exception) {
            Log.e("galnevia", "导航页启动失败: ${e.message}")
            NaviDebug.note("navi-entry 起页抛异常,已回滚导航态:${e.message}")
            NaviCompanion.stop()
            diagFeed(DiagNaviEntry.Event.NO_PAGE)
            onFailed?.invoke("打不开导航页,请重试")
            return
        }
        // Recorded only after the page opened, so cancel can cancel this session from now on.
        entrySession = session
        val warnFirst = startNotice != null && startNotice.second
        val approachFirst = plan.approachFrom != null
        NaviEntry.begin(session, NaviLaunchHooks(sim, this, v, warnFirst, approachFirst))
    }

    /**
     * 导航起来后确认摩托闸扣次;回来的用量句排在开场提示之后显示。
     */
    internal fun confirmTrip(v: NaviVehicle, warnNoticeFirst: Boolean, approachNoticeFirst: Boolean) {
        // Does nothing without a trip-confirm token, and runs only once.
        val tripConfirm = plan.tripConfirm ?: return
        if (confirmSpent) return
        confirmSpent = true
        // A run that fell back from moto to car is not confirmed.
        if (triedCarFallback && v == NaviVehicle.CAR) {
            Log.i("galnevia", "摩托闸确认扣次:摩托算路失败已降级汽车 → 这一趟不确认")
            NaviDebug.note("摩托算路失败已降级汽车 → 这一趟不确认扣次")
            return
        }
        val session = NaviCompanion.session
        // Example: with both a warning and an approach notice, the note shows 1500 + 5800 + 5800 =
        // 13100 ms after this call.
        val showAt = SystemClock.elapsedRealtime() + START_NOTICE_DELAY_MS +
            (if (warnNoticeFirst) WARN_NOTICE_SLOT_MS else 0L) + (if (approachNoticeFirst) WARN_NOTICE_SLOT_MS else 0L)
        MotoGateStore.confirmInBackground(tripConfirm) { note ->
            val delay = (showAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
            main.postDelayed({
                // The note is shown only if the same navigation session is still running and a
                // page is present.
                if (NaviCompanion.navigating && NaviCompanion.session == session) {
                    val current = NaviActivityHost.current
                    if (current == null) NaviDebug.note("确认扣次回来时导航页不在,用量句不出")
                    else current.showGateNotice(note)
                } else {
                    NaviDebug.note("确认扣次回来时已不在这一程的导航里,用量句不出")
                }
            }, delay)
        }
    }

    // —— 切换点围栏接线 ——————————————————————————————————————

    private fun armSwitches(v: NaviVehicle) {
        val approachFrom = plan.approachFrom
        val singleSeg = plan.approachSeg?.takeIf { approachFrom != null && it.legs.isNotEmpty() }
        // The arrival text depends on whether the route is joined midway or from its start.
        val onArrive = if (plan.joinedMidRoute) "已接上路线,开始按路线走" else "已到路线起点,开始按路线走"
        if (approachFrom != null && singleSeg != null) {
            // 分段接驳:接驳段切换点 + 路线起点接力点 + 路线段切换点;途经点降采样过的不带节点序号
            val head = NaviRoadSwitcher.points(singleSeg.switches ?: emptyList(), singleSeg.legs, lastNodes, 0, 0,
                !approachViasDownsampled, true, v)
                .map { if (approachViasDownsampled) it.copy(null) else it }
            // The relay zone at the route start carries the route's own nodes, vehicle and start
            // road, with a 500 m radius, so navigation can switch from the approach plan to the
            // route plan there.
            val zone = SwitchPoint(approachViaCount, plan.start.lat, plan.start.lon, 0, routeStartRoad,
                plan.start.name ?: "", plan.destName, lastRouteNodes, routeVehicle, 500f, true, false, onArrive,
                approachFillerCount, plan.joinedMidRoute)
            // Route switch points are counted from after the approach vias and the route start in
            // the sent node list.
            val tail = NaviRoadSwitcher.points(plan.roadSwitches, plan.legs, lastRouteNodes, 0, approachViaCount + 1, !viaWasDownsampled, false, routeVehicle)
                .map { if (viaWasDownsampled) it.copy(null) else it }
            NaviDebug.note("复刻接驳(分段 ${singleSeg.legs.size} 腿):到路线起点接力换成路线本身(" +
                (if (v == NaviVehicle.MOTO) "摩托" else "汽车") + " → " +
                (if (routeVehicle != NaviVehicle.MOTO) "汽车" else "摩托") + ")")
            // Head, relay and tail are armed together as one list with the approach vehicle.
            NaviRoadSwitcher.armPoints(head + zone + tail, true, plan.avoidCongestion, v)
            return
        }
        // 无分段接驳:到路线起点时出横幅,车型不同再接力换车型
        var extra: SwitchPoint? = null
        // At least three nodes means an approach origin plus the route's start and end.
        if (approachFrom != null && lastNodes.size >= 3) {
            val relayNeeded = ApproachPolicy.relayNeeded(v == NaviVehicle.MOTO, routeVehicle == NaviVehicle.MOTO)
            NaviDebug.note(if (relayNeeded) "复刻接驳:到路线起点接力换车型 " +
                (if (v == NaviVehicle.MOTO) "摩托" else "汽车") + " → " +
                (if (routeVehicle != NaviVehicle.MOTO) "汽车" else "摩托")
                else "复刻接驳:车型相同,到路线起点只出横幅")
            // The relay carries the sent nodes minus the approach origin, as a copy, with the
            // route vehicle; when no vehicle change is needed it only shows the banner.
            extra = SwitchPoint(0, plan.start.lat, plan.start.lon, 0, routeStartRoad, plan.start.name ?: "",
                plan.destName, lastNodes.subList(1, lastNodes.size).toList(), routeVehicle, 500f, false, !relayNeeded,
                onArrive)
        }
        // Node positions are offset by 1 when an approach origin was put in front of the route
        // nodes.
        NaviRoadSwitcher.arm(plan.roadSwitches, plan.legs, lastNodes, !(viaWasDownsampled && plan.roadSwitches.isNotEmpty()), plan.avoidCongestion, v, if (approachFrom != null) 1 else 0, routeVehicle, extra)
    }

    /** 主导道路:有分段时只要有国道段就按国道,否则按高速;无分段时看道路类型。 */
    private fun dominantRoad(): RoadType {
        // Example: legs with roads express, national → NATIONAL; no legs and types only EXPRESS
        // and ANY → EXPRESS.
        if (plan.legs.isNotEmpty()) {
            val hasNational = plan.legs.any { it.road == "national" }
            return if (hasNational) RoadType.NATIONAL else RoadType.EXPRESS
        }
        return when {
            plan.types.contains(RoadType.NATIONAL) -> RoadType.NATIONAL
            plan.types.contains(RoadType.EXPRESS) -> RoadType.EXPRESS
            else -> RoadType.ANY
        }
    }

    /**
     * A missing point name becomes an empty node name.
     */
    private fun node(p: AiPlanPt, prefer: Int): BNRoutePlanNode =
        BNRoutePlanNode.Builder()
            .latitude(p.lat).longitude(p.lon)
            .name(p.name ?: "").nodePrefer(prefer).build()

    companion object {
        // With 500 ms between polls, 60 polls allow about 30 seconds for engine init.
        private const val MAX_INIT_POLLS = 60
        // The cap used both for route vias and, minus one, for approach vias.
        const val MAX_VIAS = 18
        private const val START_NOTICE_DELAY_MS = 1500L
        // Added once for each opening notice shown before the gate note.
        private const val WARN_NOTICE_SLOT_MS = 5800L

        /**
         * 把途经点均匀降采样到最多 max 个,首尾必留,返回保留的下标。
         */
        fun downsampleIdx(vias: List<AiPlanPt>, max: Int): List<Int> {
            // Callers here pass MAX_VIAS - 1 or MAX_VIAS - 2. Each of max buckets gives its middle
            // index, then the first and last slots are forced to the first and last via; example:
            // 5 vias, max 3 give buckets [0,1), [1,3), [3,5) → 0, 1, 3, and forcing the last gives
            // [0, 1, 4].
            if (vias.size <= max) return vias.indices.toList()
            return (0 until max).mapTo(ArrayList(max)) { b ->
                val s = vias.size * b / max
                val e = (vias.size * (b + 1) / max).coerceAtMost(vias.size)
                ((s + e - 1) / 2).coerceIn(s, e - 1)
            }.also { it[0] = 0; it[max - 1] = vias.size - 1 }.distinct()
        }
    }
}
