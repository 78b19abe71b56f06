/*
 * Holds the create-route form (intent, start, end, waypoints, loop region, scale and theme) as
 * Compose snapshot state, and runs a planning state machine that moves from input to loading and
 * then to result or failure. runPlan is the single entry point for planning. It cancels any
 * earlier job, keeps the request in pending while it runs, and on success commits it to request
 * and result; fail sorts exceptions into error, login, quota and condition flags. toPlaceRequest,
 * loopRequest and runLoopFromHere turn the form into a RouteGenRequest, while handBuiltTrip and
 * handBuiltSaved build trips without planning. Callers must pass the current account to
 * syncAccount so that switching accounts clears every field.
 */
package cn.galnevia.app.ui.createroute

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.galnevia.app.data.AIPlanResponse
import cn.galnevia.app.data.AIQuota
import cn.galnevia.app.data.AIRouteOption
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.MotoGateStore
import cn.galnevia.app.data.PlanJobException
import cn.galnevia.app.data.PlanJobs
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.Region
import cn.galnevia.app.data.SavedRoute
import cn.galnevia.app.data.districtName
import cn.galnevia.app.diag.Diag
import cn.galnevia.app.diag.DiagReason
import cn.galnevia.app.diag.DiagStage
import cn.galnevia.app.navi.ApproachPolicy
import cn.galnevia.app.navi.ReplicateApproach
import cn.galnevia.app.navi.RoadType
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.ui.common.PlanFailure
import cn.galnevia.app.ui.common.apiFailure
import cn.galnevia.app.ui.common.classify
import cn.galnevia.app.ui.map.ReorderMath

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 新建路线 ViewModel:表单状态(意图/起终点/途经点/环线区域与主题)与规划阶段状态机
 * (input → loading → result / failure)。同一时刻只允许一个规划作业,新规划先取消旧 Job。
 */
class CreateRouteViewModel : ViewModel() {

    /** 当前绑定的账号;账号切换时整体复位(见 [syncAccount])。 */
    private var owner: String? = null

    /**
     * The one planning coroutine that may be running; runPlan and cancel cancel it before
     * replacing or clearing it, so an old job is not left writing to state.
     */
    private var planJob: Job? = null

    /**
     * Each field is backed by a snapshot state, so writes through the public property recompose
     * any screen that reads it.
     */
    private val endState = mutableStateOf<PlanPoint?>(null)
    var end: PlanPoint?
        get() = endState.value
        set(value) {
            endState.value = value
        }

    /** 选「＝起点」= 终点跟起点同点。 */
    private val endIsStartState = mutableStateOf(false)
    var endIsStart: Boolean
        get() = endIsStartState.value
        private set(value) {
            endIsStartState.value = value
        }
    /**
     * Takes effect only while no explicit end is set; with an end already chosen the call is
     * ignored until clearEnd runs.
     */
    fun chooseEndIsStart() {
        if (end == null) endIsStart = true
    }

    /** 选点互斥:手选终点 = 取消「＝起点」(两种意图不可并存)。 */
    fun chooseEnd(p: PlanPoint) {
        // Together with chooseEndIsStart and clearEnd, this keeps an explicit end and the "same as
        // start" choice from being held at once.
        end = p
        endIsStart = false
    }

    /** 取消终点=起点(保留已选起点/途经点,只撤终点表态)。 */
    fun clearEnd() {
        end = null
        endIsStart = false
    }
    /**
     * True for either kind of end, which is what the form needs before a toPlace plan can be
     * built.
     */
    val hasEnd: Boolean get() = end != null || endIsStart

    private val roadPrefState = mutableStateOf(RouteGenRoadPref.any)
    var roadPref: RouteGenRoadPref
        get() = roadPrefState.value
        set(value) {
            roadPrefState.value = value
        }

    /** 环线起点是否取自区域(而非点)。 */
    private val originIsRegionState = mutableStateOf(false)
    var originIsRegion: Boolean
        get() = originIsRegionState.value
        set(value) {
            originIsRegionState.value = value
        }

    private val startState = mutableStateOf<PlanPoint?>(null)
    var start: PlanPoint?
        get() = startState.value
        set(value) {
            startState.value = value
        }

    /** toPlace 途经点(有序,≤[MAX_WAYPOINTS])。 */
    val waypoints = mutableStateListOf<PlanPoint>()
    fun addWaypoint(p: PlanPoint) {
        // Adds beyond MAX_WAYPOINTS are dropped silently: with 10 waypoints, an eleventh add does
        // nothing.
        if (waypoints.size < MAX_WAYPOINTS) waypoints.add(p)
    }
    fun removeWaypoint(i: Int) {
        // Out-of-range indexes are ignored, so a stale index from the UI cannot throw.
        if (i in waypoints.indices) waypoints.removeAt(i)
    }
    fun moveWaypoint(from: Int, to: Int) {
        // Reordering is delegated to ReorderMath.moveIn, which edits the state list in place so
        // observers see the new order.
        ReorderMath.moveIn(waypoints, from, to)
    }

    /** 从其他页转入环线规划:有区域则以区域为起点,否则清空起点;结果态下转入编辑。 */
    fun applyHandoff(region: Region?) {
        // Cancelling first also moves a loading phase back to input or result before the phase
        // checks below run.
        cancel()
        intent = RouteGenIntent.loop
        if (region != null) {
            originIsRegion = true
            this.region = region
        } else {
            originIsRegion = false
            this.start = null
        }
        // A failure returns to input or result; a screen already showing a result switches into
        // editing so the new loop settings can be changed.
        if (phase == RouteGenPhase.failure) backToInput()
        if (phase == RouteGenPhase.result) editing = true
        expanded = true
    }

    private val intentState = mutableStateOf(RouteGenIntent.toPlace)
    var intent: RouteGenIntent
        get() = intentState.value
        set(value) {
            intentState.value = value
        }

    /** 由意图派生的模式;setter 投影回意图。 */
    val mode: CreateMode
        get() = if (intent == RouteGenIntent.loop) CreateMode.byRegion else CreateMode.custom
    fun setMode(v: CreateMode) {
        // Only byRegion maps to loop; every other mode becomes toPlace.
        intent = if (v == CreateMode.byRegion) RouteGenIntent.loop else RouteGenIntent.toPlace
    }

    private val regionState = mutableStateOf<Region?>(null)
    var region: Region?
        get() = regionState.value
        set(value) {
            regionState.value = value
        }

    private val regionScaleState = mutableStateOf(RegionScale.suburb)
    var regionScale: RegionScale
        get() = regionScaleState.value
        set(value) {
            regionScaleState.value = value
        }

    /** 与 [start] 同一状态的别名。 */
    var findStart: PlanPoint?
        get() = start
        set(value) {
            start = value
        }

    private val loopThemeState = mutableStateOf<AIVibe?>(null)
    var loopTheme: AIVibe?
        get() = loopThemeState.value
        set(v) {
            loopThemeState.value = v
        }

    /** 「从我的位置」规划环线时解析出的现地点。 */
    private val myLocState = mutableStateOf<AiPlanPt?>(null)
    var myLoc: AiPlanPt?
        get() = myLocState.value
        private set(v) {
            myLocState.value = v
        }

    /** 环线起点标题:区域起点时用区域名,否则由起点推出。 */
    val loopStartTitle: String
        get() = when {
            // The region name is used only when it is non-null; otherwise the title comes from the
            // start point even in region mode.
            originIsRegion && region?.name != null -> region!!.name!!
            else -> RouteGenRules.startTitle(start)
        }

    /** 以区域为起点但区域缺中心坐标。 */
    val regionMissing: Boolean get() = originIsRegion && region?.centerLat == null

    /**
     * Starts expanded so the form is visible on first show; applyHandoff and account resets expand
     * it again.
     */
    private val expandedState = mutableStateOf(true)
    var expanded: Boolean
        get() = expandedState.value
        set(value) {
            expandedState.value = value
        }

    private val editingState = mutableStateOf(false)
    var editing: Boolean
        get() = editingState.value
        set(value) {
            editingState.value = value
        }

    private val phaseState = mutableStateOf(RouteGenPhase.input)
    var phase: RouteGenPhase
        get() = phaseState.value
        /**
         * The phase changes only through the planning methods in this class, which keeps the state
         * machine consistent.
         */
        private set(phase) {
            phaseState.value = phase
        }

    /** 当前结果对应的规划输入。 */
    private val requestState = mutableStateOf<RouteGenRequest?>(null)
    var request: RouteGenRequest?
        get() = requestState.value
        private set(request) {
            requestState.value = request
        }

    /** 在飞(或失败待重试)作业的规划输入。 */
    private val pendingState = mutableStateOf<RouteGenRequest?>(null)
    var pending: RouteGenRequest?
        get() = pendingState.value
        private set(request) {
            pendingState.value = request
        }

    /** 最近成功的规划结果;null = 未规划。 */
    private val resultState = mutableStateOf<AIPlanResponse?>(null)
    var result: AIPlanResponse?
        get() = resultState.value
        private set(response) {
            resultState.value = response
        }

    /** 多方案时当前呈现的候选下标([AIPlanResponse.routes])。 */
    private val indexState = mutableIntStateOf(0)
    var index: Int
        get() = indexState.intValue
        private set(i) {
            indexState.intValue = i
        }

    private val errorState = mutableStateOf<String?>(null)
    var error: String?
        get() = errorState.value
        private set(value) {
            errorState.value = value
        }

    private val needLoginState = mutableStateOf(false)
    var needLogin: Boolean
        get() = needLoginState.value
        private set(value) {
            needLoginState.value = value
        }

    /** 失败是否可通过调整条件重试(见 [retryOptions])。 */
    private val conditionFailureState = mutableStateOf(false)
    var conditionFailure: Boolean
        get() = conditionFailureState.value
        private set(value) { conditionFailureState.value = value }

    /** 额度用完且应展示反馈引导。 */
    private val feedbackOfferState = mutableStateOf(false)
    var feedbackOffer: Boolean
        get() = feedbackOfferState.value
        private set(value) { feedbackOfferState.value = value }

    /** 额度用完时的付费引导;null = 不展示。 */
    private val paywallState = mutableStateOf<PlanFailure.QuotaExhausted?>(null)
    var paywall: PlanFailure.QuotaExhausted?
        get() = paywallState.value
        set(value) { paywallState.value = value }

    /** 本次结果中已保存的候选下标。 */
    val savedIndexes = mutableStateListOf<Int>()

    /** 最近一次规划回传的额度。 */
    private val quotaState = mutableStateOf<AIQuota?>(null)
    var quota: AIQuota?
        get() = quotaState.value
        private set(quota) { quotaState.value = quota }

    /** 规划起始时刻(毫秒),用于计时显示。 */
    private val planStartedAtMsState = mutableLongStateOf(0L)
    var planStartedAtMs: Long
        get() = planStartedAtMsState.longValue
        private set(value) { planStartedAtMsState.longValue = value }

    val planning: Boolean get() = phase == RouteGenPhase.loading

    /** 环线结果的当前候选;非环线或无候选时为 null。 */
    val option: AIRouteOption?
        get() {
            // Candidates are exposed only for loop requests that returned routes; toPlace results
            // go through result.route instead.
            val routes = result?.routes
            if (request?.intent == RouteGenIntent.loop && !routes.isNullOrEmpty()) {
                // The index is clamped, e.g. index 4 with 3 routes reads routes[2], so a stale
                // index never throws.
                return routes[index.coerceIn(0, routes.size - 1)]
            }
            return null
        }

    /** 当前呈现的线形:环线取当前候选,toPlace 取整条路线。 */
    val resultGeometry: AIRouteOption?
        get() = when (request?.intent) {
            // For loop requests this is the selected candidate and for toPlace the single route;
            // with no request there is nothing to draw.
            RouteGenIntent.loop -> option
            RouteGenIntent.toPlace -> result?.route
            else -> null
        }

    /** 当前候选是否已保存。 */
    val saved: Boolean get() = (if (option == null) 0 else index) in savedIndexes

    fun markSaved() {
        // When there is no loop candidate, slot 0 stands for the single toPlace route; an index
        // already present is not added twice.
        val i = if (option == null) 0 else index
        if (i !in savedIndexes) savedIndexes.add(i)
    }

    fun unmarkSaved() {
        // Uses the same slot rule as markSaved, so marking and unmarking refer to the same entry.
        savedIndexes.remove(if (option == null) 0 else index)
    }

    /** 启动规划作业;[resolve] 可在规划前改写请求(返回 null 则沿用原请求)。 */
    fun runPlan(req: RouteGenRequest, resolve: (suspend (RouteGenRequest) -> RouteGenRequest?)? = null) {
        // The previous job is cancelled before the flags are reset, so it cannot later write its
        // result over this run. result and request stay in place so that a cancel or silent
        // failure can fall back to the result phase.
        planJob?.cancel()
        pending = req
        phase = RouteGenPhase.loading
        planStartedAtMs = nowMs()
        error = null
        needLogin = false
        conditionFailure = false
        feedbackOffer = false
        editing = false
        planJob = viewModelScope.launch {
            try {
                // A resolver that returns null keeps the original request.
                val resolved = resolve?.invoke(req) ?: req
                // pending is updated to the resolved request, so restart and retryOptions use what
                // was actually sent.
                pending = resolved
                // Timing starts after resolving, so the logged duration covers the plan call and
                // the empty check; 2,500,000,000 ns becomes 2500 ms.
                val startedNs = System.nanoTime()
                val response = PlanJobs.plan(
                    resolved.toApi().copy(nick = ProfileStore.nickname),
                    null,
                )
                // Only loop plans are checked for an empty result; toPlace responses go straight
                // to the result phase.
                val empty = resolved.intent == RouteGenIntent.loop && isEmptyRegionPlan(true, response)
                if (empty) {
                    Diag.fail(DiagStage.PLAN_JOB, DiagReason.NO_RESULT)
                } else {
                    Diag.ok(DiagStage.PLAN_JOB, ((System.nanoTime() - startedNs) / 1_000_000).toInt())
                }
                // Quota and gate data are applied even when the plan turns out empty, before the
                // failure is reported.
                response.quota?.let { quota = it }
                response.gate?.let { MotoGateStore.calibrate(it) }
                if (empty) {
                    // An empty loop counts as a condition failure, so retryOptions offers adjusted
                    // settings.
                    failWith("当前条件下未能规划出合适的路线。", true)
                    return@launch
                }
                // Commits the success: the request replaces the old one, pending is cleared, the
                // index resets to the first candidate and saved marks from the earlier result are
                // dropped.
                request = resolved
                pending = null
                result = response
                index = 0
                savedIndexes.clear()
                phase = RouteGenPhase.result
            } catch (e: Exception) {
                // Cancellation is rethrown so that cancelling the job does not end in the failure
                // phase.
                if (e is CancellationException) throw e
                fail(e)
            }
        }
    }

    /**
     * condition marks failures that changing the inputs might fix; retryOptions reads it.
     */
    private fun failWith(message: String?, condition: Boolean) {
        error = message
        conditionFailure = condition
        phase = RouteGenPhase.failure
    }

    /** 按失败类型落到对应状态;无法归类时退回规划前的阶段。 */
    private fun fail(e: Exception) {
        // A PlanJobException's message is shown as is and is never treated as a condition failure.
        if (e is PlanJobException) {
            failWith(e.message, false)
            return
        }
        // Other exceptions become an API failure with a fallback message and are then classified.
        val failure = apiFailure(e, "规划失败,请稍后再试")
        when (val classified = failure.classify()) {
            is PlanFailure.QuotaExhausted -> {
                // For an exhausted quota, exactly one of the feedback offer or the paywall is set,
                // depending on the feedback flag.
                if (classified.feedback) {
                    feedbackOffer = true
                } else {
                    paywall = classified
                }
                failWith(classified.message, false)
            }
            is PlanFailure.NeedLogin -> {
                needLogin = true
                failWith(classified.message, false)
            }
            is PlanFailure.Other -> failWith(classified.message, failure.status != null)
            // A null classification is handled silently: no error is shown, pending is dropped and
            // the phase goes back to where it was before planning.
            null -> {
                pending = null
                phase = if (result == null) RouteGenPhase.input else RouteGenPhase.result
            }
        }
    }

    /**
     * Only a loading phase is rolled back; failure and result phases stay as they are, while
     * pending is always cleared.
     */
    fun cancel() {
        planJob?.cancel()
        planJob = null
        pending = null
        if (phase == RouteGenPhase.loading) {
            phase = if (result == null) RouteGenPhase.input else RouteGenPhase.result
        }
    }

    fun restart() {
        // A failed or in-flight request is preferred over the last successful one; with neither,
        // nothing happens.
        val req = pending ?: request
        if (req != null) runPlan(req)
    }

    fun backToInput() {
        // This works only from the failure phase; calls in any other phase do nothing.
        if (phase == RouteGenPhase.failure) {
            pending = null
            phase = if (result == null) RouteGenPhase.input else RouteGenPhase.result
            if (result != null) editing = true
        }
    }

    fun swap() {
        // With no result the count passed is 0, and RouteGenRules.nextIndex decides the next
        // index.
        index = RouteGenRules.nextIndex(index, result?.routes?.size ?: 0)
    }

    fun refreshMembership() {
        // Runs as a background refresh in the ViewModel scope; nothing here waits for it.
        viewModelScope.launch {
            MembershipStore.refresh()
        }
    }

    /**
     * Sets the planning state directly without running a job; for the loading phase it also stamps
     * the start time so the elapsed-time display has a base.
     */
    internal fun fixture(
        phase: RouteGenPhase,
        request: RouteGenRequest?,
        result: AIPlanResponse?,
        index: Int = 0,
        pending: RouteGenRequest? = null,
        error: String? = null,
        condition: Boolean = false,
        quota: AIQuota? = null,
    ) {
        this.phase = phase
        this.request = request
        this.result = result
        this.index = index
        this.pending = pending
        this.error = error
        this.conditionFailure = condition
        this.quota = quota
        if (phase == RouteGenPhase.loading) {
            planStartedAtMs = nowMs()
        }
    }

    /** 缺失项提示;null = 可生成。 */
    val missing: String?
        get() = RouteGenRules.missing(intent, end, endIsStart, waypoints.size, loopTheme, regionMissing)

    /**
     * Generation is allowed exactly when RouteGenRules.missing reports no missing item.
     */
    val canGenerate: Boolean get() = missing == null

    /**
     * A toPlace trip with road preference any is built by hand rather than planned.
     */
    val handBuilt: Boolean get() = intent == RouteGenIntent.toPlace && roadPref == RouteGenRoadPref.any

    /**
     * Loop mode from a point with no chosen start needs the device location, which runLoopFromHere
     * takes.
     */
    val needsCurrentLocation: Boolean
        get() = intent == RouteGenIntent.loop && !originIsRegion && start == null

    fun toPlaceRequest(loopEnd: AiPlanPt?, here: AiPlanPt? = null): RouteGenRequest? {
        // A road preference without a vibe cannot be planned, so no request is built.
        val vibe = roadPref.vibe ?: return null
        // Returning to the start with no waypoints would give a trip with no stops, so it is
        // refused.
        if (endIsStart && waypoints.isEmpty()) return null
        val dest = if (endIsStart) {
            // For a trip back to the start, the destination is supplied by the caller as loopEnd.
            loopEnd ?: return null
        } else {
            val e = end ?: return null
            AiPlanPt(e.lat, e.lon, e.name)
        }
        val s = start
        // The start comes from RouteGenRules.planStart, which is given the chosen start and the
        // caller's here point.
        val from = RouteGenRules.planStart(
            RouteGenIntent.toPlace,
            if (s != null) AiPlanPt(s.lat, s.lon, s.name) else null,
            here,
        )
        val vias = RouteGenRules.riderWaypoints(RouteGenIntent.toPlace, roadPref, waypoints)
        // The title uses the start name, or a "my location" label when no start is set.
        val startName = start?.name ?: "我的位置"
        val label = startName + " → " + (if (endIsStart) "回到起点" else dest.name)
        return RouteGenRequest(RouteGenIntent.toPlace, from, dest, vibe, riderWaypoints = vias, title = label)
    }

    fun loopRequest(): RouteGenRequest? {
        // A theme is required; in region mode the region must also have both center coordinates.
        val theme = loopTheme ?: return null
        if (originIsRegion) {
            val r = region ?: return null
            val lat = r.centerLat ?: return null
            val lng = r.centerLng ?: return null
            val pt = AiPlanPt(lat, lng, r.name)
            // A loop starts and ends at the same point, and the region's own level is passed
            // through.
            return RouteGenRequest(
                RouteGenIntent.loop, pt, pt, theme, r.name, regionScale, r.level,
                title = "${r.name} · ${theme.label} · ${regionScale.label}",
            )
        }
        val s = start ?: return null
        val pt = AiPlanPt(s.lat, s.lon, s.name)
        // A point-based loop always uses the district level.
        return RouteGenRequest(
            RouteGenIntent.loop, pt, pt, theme, s.name, regionScale, "district",
            title = "${s.name} · ${theme.label} · ${regionScale.label}",
        )
    }

    /** 以当前位置为起点规划环线;规划前先反查所在区县名。 */
    fun runLoopFromHere(me: AiPlanPt) {
        // Does nothing without a theme. The reverse lookup of the district runs inside the job
        // through the resolver, so it is covered by the loading phase and by cancel.
        val theme = loopTheme ?: return
        val pt = AiPlanPt(me.lat, me.lon, "我的位置")
        runPlan(
            RouteGenRequest(
                RouteGenIntent.loop, pt, pt, theme,
                scale = regionScale,
                level = "district",
                title = "我的位置 · ${theme.label} · ${regionScale.label}",
            )
        ) { req ->
            val name = districtName(me.lat, me.lon)
            val here = AiPlanPt(me.lat, me.lon, name ?: "我的位置")
            myLoc = here
            // city stays null when the lookup finds no district name.
            req.copy(start = here, end = here, city = name)
        }
    }

    /** 条件型失败时可选的重试方案。 */
    internal val retryOptions: List<RetryOption>
        get() {
            // Options are offered only after a condition failure, and the failed pending request
            // takes priority over the last successful one.
            if (!conditionFailure) return emptyList()
            val req = pending ?: request ?: return emptyList()
            val toPlace = req.intent == RouteGenIntent.toPlace
            return PlanRetry.pick(
                if (toPlace) CreateMode.custom else CreateMode.byRegion,
                toPlace && waypoints.isNotEmpty(),
                req.scale ?: regionScale,
                req.vibe,
                null,
            )
        }

    /** 手动拼出的行程(不经 AI 规划);无起点时用 [me]。 */
    fun handBuiltTrip(me: AiPlanPt?): SegmentPlan? {
        val s = start
        val startPt = if (s != null) AiPlanPt(s.lat, s.lon, s.name) else null
        // The explicit start is used first, then the caller's location; with neither, no trip is
        // built.
        val origin = startPt ?: me ?: return null
        val dest = if (endIsStart) {
            origin
        } else {
            val e = end ?: return null
            AiPlanPt(e.lat, e.lon, e.name)
        }
        // Points exclude the origin and end at the destination; with 2 waypoints that is 3 points
        // and 3 ANY road types.
        val points = waypoints.map { AiPlanPt(it.lat, it.lon, it.name) } + dest
        val roads = points.map { RoadType.ANY }
        // An approach leg is resolved from the caller's location to the start only when an
        // explicit start was chosen.
        val approach = if (startPt != null) {
            ApproachPolicy.resolve(ReplicateApproach.Here(true), me, startPt)
        } else {
            null
        }
        return SegmentPlan(origin, points, roads, approachFrom = approach)
    }

    val defaultSaveTitle: String
        get() {
            if (endIsStart) {
                // A return-to-start trip is named after its first waypoint when there is one.
                return waypoints.firstOrNull()?.let { "环线 · 经" + shortName(it.name) } ?: "环线"
            }
            return end?.let { "到" + shortName(it.name) } ?: "我的路线"
        }

    /**
     * && binds tighter than ||, so this reads: an explicit end, or a return to the start with at
     * least one waypoint.
     */
    val canSaveHand: Boolean get() = end != null || endIsStart && waypoints.isNotEmpty()

    fun handBuiltSaved(title: String, me: AiPlanPt? = null): SavedRoute? {
        if (endIsStart && waypoints.isEmpty()) return null
        val s = start
        // An explicit start wins; a return trip without one starts at the caller's location under
        // LOOP_START_NAME; otherwise the route is saved without a start.
        val origin: AiPlanPt? = when {
            s != null -> AiPlanPt(s.lat, s.lon, s.name)
            endIsStart -> {
                val here = me ?: return null
                AiPlanPt(here.lat, here.lon, LOOP_START_NAME)
            }
            else -> null
        }
        val dest = if (endIsStart) {
            // origin is non-null here: when endIsStart is set, the when above either used the
            // start or returned early on a missing location.
            origin!!
        } else {
            val e = end ?: return null
            AiPlanPt(e.lat, e.lon, e.name)
        }
        // With a start and 2 waypoints this gives 4 points and 3 segment types, one per waypoint
        // plus one for the destination.
        val points = listOfNotNull(origin) + waypoints.map { AiPlanPt(it.lat, it.lon, it.name) } + dest
        // A blank or whitespace-only title falls back to defaultSaveTitle.
        val name = title.trim().ifEmpty { defaultSaveTitle }
        val roads = List(waypoints.size + 1) { "any" }
        return SavedRoute(title = name, points = points, segmentTypes = roads, hasStart = origin != null)
    }

    fun syncAccount(current: String?) {
        // RouteGenRules.isAccountSwitch decides whether this counts as a switch; owner is updated
        // afterwards either way.
        if (RouteGenRules.isAccountSwitch(owner, current)) {
            resetForAccountSwitch()
        }
        owner = current
    }

    internal fun resetForAccountSwitch() {
        // The job is cancelled first, so it cannot write a result back after the fields are
        // cleared.
        cancel()
        intent = RouteGenIntent.toPlace
        start = null
        waypoints.clear()
        end = null
        endIsStart = false
        roadPref = RouteGenRoadPref.any
        originIsRegion = false
        region = null
        regionScale = RegionScale.suburb
        loopTheme = null
        myLoc = null
        expanded = true
        editing = false
        phase = RouteGenPhase.input
        request = null
        pending = null
        result = null
        index = 0
        error = null
        needLogin = false
        conditionFailure = false
        feedbackOffer = false
        paywall = null
        savedIndexes.clear()
        quota = null
        planStartedAtMs = 0L
    }

    companion object {
        const val LOOP_START_NAME = "环线起点"
        const val MAX_WAYPOINTS = 10
    }
}
