/*
 * Turns a SegmentPlan into a running navigation session by stepping a phase state through
 * GATE/SKELETON, REVIEW, PROMPT, PLANNING and FAILED. A LaunchedEffect keyed on plan and retryGen
 * does the planning. It asks NavPlanner for a server segment plan, plus an approach plan when
 * approachFrom is set, and gets a gate verdict from MotoGateStore. It then opens the review
 * screen, starts segmented, or starts one direct run. In this function every start ends in launch,
 * which checks the ban and hands startNow to bgGuide.gate. All state is remembered per plan, so a
 * new plan resets it, and the reloading flag lets only one replanning request run at a time.
 */
package cn.galnevia.app.ui.nav

import android.app.Activity
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.DestEdgeChoice
import cn.galnevia.app.data.DestRestriction
import cn.galnevia.app.data.GateVerdict
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.data.MotoGateStore
import cn.galnevia.app.data.NavPlanner
import cn.galnevia.app.data.NavSegmentPlan
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RestrictionRule
import cn.galnevia.app.data.SegForce
import cn.galnevia.app.data.SessionGate
import cn.galnevia.app.navi.ApproachPolicy
import cn.galnevia.app.navi.NaviController
import cn.galnevia.app.navi.NaviEngine
import cn.galnevia.app.navi.RoadType
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.navi.SkeletonNext
import cn.galnevia.app.ui.common.BackgroundRunGuideHost
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.rememberBackgroundRunGuide
import cn.galnevia.app.ui.me.MembershipScreen
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Shows planning, review, gate prompt and failure UI for one plan. onPlanned receives the
 * forced-road map and gateway when the user starts from review. onStarted fires once the
 * controller reports a start. onDone is called on every exit: started, cancelled, aborted or
 * failed.
 */
@Composable
fun NaviLauncher(
    plan: SegmentPlan,
    onStarted: (() -> Unit)? = null,
    onPlanned: ((Map<String, String>, String?) -> Unit)? = null,
    onDone: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val bgGuide = rememberBackgroundRunGuide()
    BackgroundRunGuideHost(bgGuide)
    // Starts in SKELETON only when the plan wants a skeleton and a user is logged in, otherwise in
    // GATE. The State object is kept, not just the delegate, because it is passed to
    // NaviLauncherColumnContent.
    val phaseState = remember(plan) { mutableStateOf(if (plan.wantsSkeleton && ProfileStore.isLoggedIn()) Phase.SKELETON else Phase.GATE) }
    var phase by phaseState
    // 审阅页上叠加会员页
    var showMembership by remember(plan) { mutableStateOf(false) }
    // Server plan currently shown in review.
    var seg by remember(plan) { mutableStateOf<NavSegmentPlan?>(null) }
    // Forced road per leg key, as SegForce.adopted returns it.
    var force by remember(plan) { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Roads of the first fetched plan; SegForce.toggled uses them as the baseline, and they are
    // not refreshed by force replans.
    var segBase by remember(plan) { mutableStateOf<Map<String, String>>(emptyMap()) }
    // 复刻接驳分段(仅 plan.approachFrom != null 时)
    val approachSegState = remember(plan) { mutableStateOf<NavSegmentPlan?>(null) }
    var approachSeg by approachSegState
    var approachForce by remember(plan) { mutableStateOf<Map<String, String>>(emptyMap()) }
    var approachBase by remember(plan) { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Passed as the planner role and as part of the gate key; null for non-route plans.
    val routeRole = if (plan.routeKind) "route" else null
    // 重新规划进行中,防重入
    var reloading by remember(plan) { mutableStateOf(false) }
    val runNoteState = remember(plan) { mutableStateOf<String?>(null) }
    var runNote by runNoteState
    val degradedNoteState = remember(plan) { mutableStateOf<String?>(null) }
    var degradedNote by degradedNoteState
    val failTextState = remember(plan) { mutableStateOf<String?>(null) }
    var failText by failTextState
    val stageState = remember(plan) { mutableStateOf(NaviController.Stage.ENGINE) }
    var stage by stageState
    // Holds the planning effect's Job so abort can cancel planning that is still in flight.
    val skeletonJob = remember(plan) { mutableStateOf<Job?>(null) }
    // 摩托门弹窗:待弹的判决 + 用户继续后要执行的动作
    val gatePromptState = remember(plan) { mutableStateOf<GateVerdict?>(null) }
    var gatePrompt by gatePromptState
    val afterPromptState = remember(plan) { mutableStateOf<(() -> Unit)?>(null) }
    var afterPrompt by afterPromptState
    // Verdict from skeleton or retarget planning, read later by startSegmented and the DIRECT
    // branch; cleared on retry.
    var segGate by remember(plan) { mutableStateOf<GateVerdict?>(null) }
    // 递增即重新跑一次规划
    var retryGen by remember(plan) { mutableIntStateOf(0) }
    val controller = remember(plan) { mutableStateOf<NaviController?>(null) }
    // 改终点后的新终点,以及所选的站口
    var endOverride by remember(plan) { mutableStateOf<AiPlanPt?>(null) }
    var destEdge by remember(plan) { mutableStateOf<DestEdgeChoice?>(null) }
    // endOverride wins after a station edge is picked. via is every point except the last, so
    // points [A, B, C] give via [A, B] and end C.
    val end = endOverride ?: plan.points.last()
    val via = plan.points.dropLast(1)

    fun toast(s: String) {
        Toast.makeText(context, s, Toast.LENGTH_LONG).show()
    }

    // Cancels both planning and a started controller before leaving, so no late callback changes
    // state after onDone.
    fun abort() {
        skeletonJob.value?.cancel()
        controller.value?.cancel()
        onDone()
    }

    // Final step of every start: it shows the PLANNING overlay at the ENGINE stage, then builds a
    // controller whose callbacks drive stage, toasts, FAILED and completion. The controller is
    // stored before start so abort can cancel it.
    fun startNow(activity: Activity, p: SegmentPlan) {
        phase = Phase.PLANNING
        // Joins the non-blank segment note and the usage note with " · ". If segmentNote is blank
        // and motoUsageNote is null, the join is empty and runNote becomes null.
        runNote = listOfNotNull(p.segmentNote?.takeIf { it.isNotBlank() }, p.motoUsageNote).joinToString(" · ").takeIf { it.isNotBlank() }
        degradedNote = p.degradedNote
        stage = NaviController.Stage.ENGINE
        val c = NaviController(p)
        c.onStage = { stage = it }
        c.onHint = { toast(it) }
        c.onFailed = {
            failText = it
            phase = Phase.FAILED
        }
        c.onStarted = {
            p.startToast(c.vehicleUsed)?.let { toast(it) }
            onStarted?.invoke()
            onDone()
        }
        controller.value = c
        c.start(activity)
    }

    fun launch(p: SegmentPlan) {
        // Attaches the fetched approach plan only when the plan has an approach origin. resumeVia
        // and keyVia default to this launcher's via points when the plan has none.
        var next = if (p.approachFrom != null && approachSeg != null) p.copy(approachSeg = approachSeg) else p
        if (next.resumeVia == null) next = next.copy(resumeVia = via, keyVia = next.keyVia ?: via)
        // The ban is checked again right before starting; the prompt gets no continue action, so
        // the only ways out are cancel or retry.
        if (SessionGate.banned) {
            gatePrompt = MotoGateStore.bannedVerdict()
            afterPrompt = null
            phase = Phase.PROMPT
            return
        }
        // NaviController.start needs an Activity; without one the launcher reports it and exits.
        val activity = context as? Activity
        if (activity == null) {
            toast("无法打开导航页")
            onDone()
            return
        }
        // Copied to a val so the deferred gate callback captures the finished plan.
        val ready = next
        bgGuide.gate { startNow(activity, ready) }
    }

    // Starts one unsegmented run from the original plan, with the vehicle, notes and confirm flag
    // taken from the verdict. gateEngineDown is set only for a car verdict whose reason is
    // engine_unavailable.
    fun directWith(note: String, verdict: GateVerdict) {
        // A blocked verdict never starts; it is shown as a prompt with no continue action.
        if (verdict.blocked) {
            Log.e("galnevia", "摩托闸:blocked 结论走到了 directWith —— 有旁路绕过了闸,这一趟不起导航")
            gatePrompt = verdict
            afterPrompt = null
            phase = Phase.PROMPT
            return
        }
        launch(
            plan.copy(
                vehicleHint = verdict.vehicle,
                degradedNote = if (verdict.needsSheet) MotoGateCopy.title(verdict.reason) else null,
                segmentNote = note,
                motoUsageNote = verdict.chargedNote,
                tripConfirm = verdict.confirm,
                gateEngineDown = verdict.isCar && verdict.reason == "engine_unavailable"
            )
        )
    }

    // 需要弹窗就先弹,blocked 时不给继续;否则直接执行
    fun promptThen(verdict: GateVerdict?, onContinue: () -> Unit) {
        // Runs onContinue at once for a null verdict or one that needs no sheet. Otherwise it
        // stores onContinue for the prompt's continue button, except for a blocked verdict.
        if (verdict == null || !verdict.needsSheet) { onContinue(); return }
        gatePrompt = verdict
        afterPrompt = if (verdict.blocked) null else onContinue
        phase = Phase.PROMPT
    }

    // Passed to awaitEngine so the overlay shows the engine stage while the verdict is pending.
    fun showEngineWait() {
        phase = Phase.PLANNING
        stage = NaviController.Stage.ENGINE
    }

    // Unsegmented path. ensureActive after each suspension stops a cancelled run (new plan, retry
    // or abort) from writing state or launching.
    suspend fun gateThenDirect(note: String) {
        phase = Phase.GATE
        val pre = MotoGateStore.check(plan.start, end, via, routeRole, plan.routeRef)
        currentCoroutineContext().ensureActive()
        val engine = MotoGateStore.awaitEngine(pre, ::showEngineWait)
        currentCoroutineContext().ensureActive()
        promptThen(engine) { directWith(note, engine) }
    }

    // Used when the server returned a plan but SkeletonNext chose DIRECT. With NATIONAL in
    // plan.types and an express route, the legs are dropped. Example: routeRoad null and one leg
    // whose road is "express" give hasExpress true, so legs is empty and routeRoadHint is
    // "national".
    fun directFromServer(sp: NavSegmentPlan, verdict: GateVerdict?) {
        val national = RoadType.NATIONAL in plan.types
        val hasExpress = sp.routeRoad == "express" ||
            (sp.routeRoad.isNullOrBlank() && sp.legs.any { it.road == "express" })
        val skipLegs = national && hasExpress
        val note = if (skipLegs) "这趟不分段,整条一次跑完(起步不走高速)" else "这趟不分段,整条一次跑完"
        // The gate sheet title comes first, then the server reason when the plan is degraded, else
        // null.
        val title = verdict?.takeIf { it.needsSheet }?.let { MotoGateCopy.title(it.reason) }
            ?: if (sp.degraded == true) sp.reason else null
        launch(
            plan.copy(
                legs = if (skipLegs) emptyList() else sp.legs,
                vehicleHint = if (verdict != null && verdict.isCar) "car" else sp.vehicle,
                routeRoadHint = if (national) "national" else sp.routeRoad,
                degradedNote = title,
                gateway = sp.gateway,
                segmentNote = note,
                motoUsageNote = verdict?.chargedNote,
                tripConfirm = verdict?.confirm,
                gateEngineDown = verdict != null && verdict.isCar && verdict.reason == "engine_unavailable"
            )
        )
    }

    // Builds the segmented plan from the server plan and the forced roads, keeps the original
    // plan's entry identity, route source and approach origin, and applies segGate. A car verdict
    // forces "car" only when it did not come from LOCAL_ENGINE.
    fun startSegmented(sp: NavSegmentPlan, forceMap: Map<String, String>) {
        val built = SegmentPlan.fromSegmentPlan(plan.start, end, sp, forceMap, plan.avoidCongestion)
        val verdict = segGate
        val carried = SegmentPlan.carryEntryIdentity(plan, built)
        val title = verdict?.takeIf { it.needsSheet }?.let { MotoGateCopy.title(it.reason) } ?: built.degradedNote
        launch(
            carried.copy(
                vehicleHint = if (verdict != null && verdict.isCar && verdict.source != GateVerdict.Source.LOCAL_ENGINE) "car" else built.vehicleHint,
                degradedNote = title,
                sourceRouteId = plan.sourceRouteId,
                sourceRouteTitle = plan.sourceRouteTitle,
                motoUsageNote = verdict?.chargedNote,
                tripConfirm = verdict?.confirm,
                approachFrom = plan.approachFrom,
                gateEngineDown = verdict != null && verdict.isCar && verdict.reason == "engine_unavailable",
                routeKind = plan.routeKind
            )
        )
    }

    // 改终点后重新规划分段;choice 为 null 表示回到原终点
    fun retargetEnd(newEnd: AiPlanPt, choice: DestEdgeChoice?) {
        // Drops a request while another replan is running.
        if (reloading) return
        reloading = true
        scope.launch {
            val res = NavPlanner.segmentPlan(plan.start, newEnd, via, avoidCongestion = plan.avoidCongestion, quiet401 = true, role = routeRole, routeRef = plan.routeRef)
            val sp = res.plan?.takeIf { it.legs.isNotEmpty() }
            val verdict = if (sp != null) {
                // Calibrates the gate store with the server's gate under the new end's key before
                // the verdict is computed.
                sp.gate?.let { MotoGateStore.calibrate(it, MotoGateStore.keyFor(newEnd, via, routeRole)) }
                MotoGateStore.verdictForSegPlan(sp, plan.start, newEnd, via, routeRole, plan.routeRef)
                    ?.let { MotoGateStore.awaitEngine(it) }
            } else null
            // A success with a non-blocked verdict replaces the plan and resets the forced roads
            // and baseline. endOverride is set only for a picked edge, so a null choice restores
            // plan.points.last(). Any failure keeps the previous end.
            reloading = false
            if (sp != null && (verdict == null || !verdict.blocked)) {
                segGate = verdict
                endOverride = if (choice != null) newEnd else null
                destEdge = choice
                seg = sp
                force = SegForce.adopted(sp, emptyMap())
                segBase = SegForce.roads(sp)
                return@launch
            }
            Log.w("galnevia", "改终点重新规划失败: ${res.failure?.message ?: "原因未知"}")
            toast("这次没改成,还是到原来的终点")
        }
    }

    // Reruns on a new plan or when retryGen is bumped. Each branch ends in a prompt, a direct
    // start, or a skeleton decision.
    LaunchedEffect(plan, retryGen) {
        // Exposes this run's Job to abort.
        skeletonJob.value = coroutineContext[Job]
        if (SessionGate.banned) {
            promptThen(MotoGateStore.bannedVerdict()) {}
            return@LaunchedEffect
        }
        val approachFrom = plan.approachFrom
        // The approach plan is fetched only while none is held and ApproachPolicy asks for it. A
        // retry does not clear approachSeg, so a plan fetched earlier is reused.
        if (approachSeg == null && approachFrom != null &&
            ApproachPolicy.approachSkeletonNeeded(approachFrom, plan.start, ProfileStore.isLoggedIn())) {
            phase = Phase.SKELETON
            val ap = NavPlanner.segmentPlan(approachFrom, plan.start, emptyList(), avoidCongestion = plan.avoidCongestion, quiet401 = true, role = "approach")
            ensureActive()
            // A banned account stops planning and shows the banned prompt with an empty continue
            // action.
            if (ap.failure?.status == 403 && ap.failure?.code == "account_banned") {
                promptThen(MotoGateStore.bannedVerdict()) {}
                return@LaunchedEffect
            }
            // A plan with no legs counts as missing; launch then has no approach plan to attach.
            val apPlan = ap.plan?.takeIf { it.legs.isNotEmpty() }
            if (apPlan != null) {
                approachSeg = apPlan
                approachForce = SegForce.adopted(apPlan, emptyMap())
                approachBase = SegForce.roads(apPlan)
                Log.i("galnevia", "复刻接驳分段: ${apPlan.legs.size} 腿 / ${apPlan.via.size} 途经点 / ${apPlan.totalDistM / 1000}km / 车型 ${apPlan.vehicle}")
            } else Log.w("galnevia", "复刻接驳分段没拿到(${ap.failure?.message ?: "空"}),接驳按摩托直导")
        }
        // Plans that want no skeleton skip segment planning and only pass the gate.
        if (!plan.wantsSkeleton) {
            gateThenDirect("无高速段,按原路线一次跑完")
            return@LaunchedEffect
        }
        if (!ProfileStore.isLoggedIn()) {
            gateThenDirect("没登录,这趟不分段,整条一次跑完")
            return@LaunchedEffect
        }

        phase = Phase.SKELETON
        val skel = NavPlanner.segmentPlan(plan.start, end, via, avoidCongestion = plan.avoidCongestion, quiet401 = true, role = routeRole, routeRef = plan.routeRef)
        ensureActive()
        val p2 = skel.plan
        // 降级且不是额度/高峰类软拒时,记为摩托引擎不可用
        if (p2?.degraded == true) {
            val r = p2.gate?.reason
            // Soft refusals for quota, peak and replicate are not recorded as the engine being
            // unavailable.
            if (r != "quota_exhausted" && r != "peak_reserved" && r != "replicate_exhausted")
                NaviEngine.noteMotoUnavailable(p2.reason)
        }
        // Without a plan: a banned account gets the banned prompt, and a 401 gets a car login
        // verdict whose continue starts a direct run. Any other failure falls back to the gate
        // plus a direct run.
        if (p2 == null) {
            if (skel.failure?.status == 403 && skel.failure?.code == "account_banned") {
                promptThen(MotoGateStore.bannedVerdict()) {}
                return@LaunchedEffect
            }
            if (skel.failure?.status == 401) {
                val loginVerdict = GateVerdict(
                    vehicle = "car", reason = "login_required",
                    source = GateVerdict.Source.LOGIN
                )
                promptThen(loginVerdict) { directWith("没登录,这趟不分段,整条一次跑完", loginVerdict) }
                return@LaunchedEffect
            }
            Log.w("galnevia", "未取到分段: ${skel.failure?.message ?: "原因未知"}")
            gateThenDirect("这次没分出段,整条一次跑完(网络不好时容易这样)")
            return@LaunchedEffect
        }
        // The gate is calibrated first, so verdictForSegPlan sees this plan's gate data.
        p2.gate?.let { MotoGateStore.calibrate(it, MotoGateStore.keyFor(end, via, routeRole)) }
        val engine = MotoGateStore.verdictForSegPlan(p2, plan.start, end, via, routeRole, plan.routeRef)
            ?.let { MotoGateStore.awaitEngine(it, ::showEngineWait) }
        ensureActive()
        // Set before promptThen so the continue action and directFromServer read this verdict.
        segGate = engine
        promptThen(engine) {
            // Counts only for non-route plans, and only when RestrictionRule returns a destination
            // card for the local displacement.
            val destBlocked = !plan.routeKind &&
                RestrictionRule.destCard(p2.destRestriction, null, false, RestrictionRule.localDisplacementCc()) != null
            // SkeletonNext picks review, a segmented start or a direct start from the leg count,
            // the degraded flag and destBlocked.
            when (SkeletonNext.after(plan, p2.legs.size, p2.degraded == true, destBlocked)) {
                SkeletonNext.REVIEW -> {
                    seg = p2
                    force = SegForce.adopted(p2, emptyMap())
                    segBase = SegForce.roads(p2)
                    phase = Phase.REVIEW
                }
                SkeletonNext.START_SEGMENTED -> startSegmented(p2, emptyMap())
                SkeletonNext.DIRECT -> directFromServer(p2, segGate)
            }
        }
    }

    // Each phase renders its own UI; the membership overlay is drawn after this block.
    when (phase) {
        Phase.REVIEW -> {
            val current = seg
            if (current != null) {
                // Review callbacks replan through NavPlanner under the reloading guard. Picking an
                // edge retargets to the edge point and keeps the first originalEnd, so repeated
                // picks still restore the first end.
                SegmentReviewScreen(
                    plan = current,
                    loading = reloading,
                    onForce = { index: Int, express: Boolean ->
                        if (!reloading) {
                            // Guarded so taps during a replan are ignored.
                            reloading = true
                            scope.launch {
                                // Legs are addressed by key, falling back to seq as a string, so a
                                // leg with seq 2 and no key uses "2".
                                val next = SegForce.toggled(force, segBase, current.legs.first { it.seq == index }.let { it.key ?: it.seq.toString() }, if (express) "express" else "national")
                                val res = NavPlanner.segmentPlan(plan.start, end, via, forceRoad = next, avoidCongestion = plan.avoidCongestion, quiet401 = true, role = routeRole, routeRef = plan.routeRef)
                                reloading = false
                                // A failed or empty replan keeps the shown plan and forced roads
                                // without a message.
                                val sp = res.plan?.takeIf { it.legs.isNotEmpty() } ?: return@launch
                                seg = sp
                                force = SegForce.adopted(sp, next)
                            }
                        }
                    },
                    onStart = {
                        onPlanned?.invoke(force, current.gateway)
                        startSegmented(current, force)
                    },
                    onCancel = onDone,
                    onMembership = { showMembership = true },
                    onResetForce = if (force.isEmpty()) null else {
                        {
                            // Replans with no forceRoad, then forced roads go back to what the
                            // server adopted.
                            if (!reloading) {
                                reloading = true
                                scope.launch {
                                    val res = NavPlanner.segmentPlan(plan.start, end, via, avoidCongestion = plan.avoidCongestion, quiet401 = true, role = routeRole, routeRef = plan.routeRef)
                                    reloading = false
                                    val sp = res.plan?.takeIf { it.legs.isNotEmpty() } ?: return@launch
                                    seg = sp
                                    force = SegForce.adopted(sp, emptyMap())
                                }
                            }
                        }
                    },
                    approach = approachSeg?.takeIf { plan.approachFrom != null },
                    onApproachForce = { index: Int, express: Boolean ->
                        val ap = approachSeg
                        val from = plan.approachFrom
                        if (!reloading && ap != null && from != null) {
                            // The approach is replanned from approachFrom to plan.start with no
                            // via points and the approach role.
                            reloading = true
                            scope.launch {
                                val next = SegForce.toggled(approachForce, approachBase, ap.legs.first { it.seq == index }.let { it.key ?: it.seq.toString() }, if (express) "express" else "national")
                                val res = NavPlanner.segmentPlan(from, plan.start, emptyList(), forceRoad = next, avoidCongestion = plan.avoidCongestion, quiet401 = true, role = "approach")
                                reloading = false
                                // As for main legs, failure leaves the approach plan unchanged.
                                val sp = res.plan?.takeIf { it.legs.isNotEmpty() } ?: return@launch
                                approachSeg = sp
                                approachForce = SegForce.adopted(sp, next)
                            }
                        }
                    },
                    onResetApproachForce = if (approachForce.isEmpty()) null else {
                        {
                            val ap = approachSeg
                            val from = plan.approachFrom
                            if (!reloading && ap != null && from != null) {
                                reloading = true
                                scope.launch {
                                    // Drops approach forcing by replanning without forceRoad.
                                    val res = NavPlanner.segmentPlan(from, plan.start, emptyList(), avoidCongestion = plan.avoidCongestion, quiet401 = true, role = "approach")
                                    reloading = false
                                    val sp = res.plan?.takeIf { it.legs.isNotEmpty() } ?: return@launch
                                    approachSeg = sp
                                    approachForce = SegForce.adopted(sp, emptyMap())
                                }
                            }
                        }
                    },
                    joinedMidRoute = plan.joinedMidRoute,
                    routeKind = plan.routeKind,
                    destEdge = destEdge,
                    onPickEdge = { e: DestRestriction.Edge ->
                        retargetEnd(RestrictionRule.edgePoint(e), DestEdgeChoice(destEdge?.originalEnd ?: end, e.walkM))
                    },
                    onRestoreEnd = {
                        destEdge?.let { retargetEnd(it.originalEnd, null) }
                    }
                )
            }
        }
        // Three callbacks: continue, cancel, retry.
        Phase.PROMPT -> {
            MotoGatePromptHost(
                gatePrompt,
                {
                    // afterPrompt is read before it is cleared, so the stored action still runs
                    // once.
                    val then = afterPrompt
                    gatePrompt = null
                    afterPrompt = null
                    then?.invoke()
                },
                {
                    // Cancel drops the pending action and leaves.
                    gatePrompt = null
                    afterPrompt = null
                    onDone()
                },
                {
                    // 重试:清掉本轮结果,回到骨架阶段重新规划
                    gatePrompt = null
                    afterPrompt = null
                    // Retry clears the main result but keeps approachSeg, so the approach is not
                    // fetched again.
                    segGate = null
                    seg = null
                    phase = Phase.SKELETON
                    // Bumping retryGen restarts the planning LaunchedEffect.
                    retryGen++
                }
            )
        }
        // While planning or starting, back aborts and the dimmed overlay blocks the screen
        // underneath.
        Phase.GATE, Phase.SKELETON, Phase.PLANNING -> {
            BackHandler { abort() }
            Box(
                Modifier.fillMaxSize()
                    .background(AppColors.ink.copy(alpha = 0.35f))
                    // 吞掉遮罩上的点击
                    .pointerInput(Unit) { detectTapGestures(onTap = {}) },
                contentAlignment = Alignment.Center
            ) {
                WtCard(Modifier.padding(32.dp)) {
                    // Receives the State holders themselves, not their current values, so it
                    // shares this launcher's phase, stage, notes, prompt and controller.
                    with(NaviLauncherColumnContent(skeletonJob, scope, phaseState, plan, end, via, routeRole, stageState,
                        gatePromptState, afterPromptState, approachSegState, context, onDone, bgGuide, runNoteState,
                        degradedNoteState, failTextState, { onStarted?.invoke(); onDone() }, controller)) { Content() }
                }
            }
        }
        // Shows the controller's failure text; back and the button both abort, which cancels the
        // controller and calls onDone.
        Phase.FAILED -> {
            BackHandler { abort() }
            Box(
                Modifier.fillMaxSize()
                    .background(AppColors.ink.copy(alpha = 0.35f))
                    .pointerInput(Unit) { detectTapGestures(onTap = {}) },
                contentAlignment = Alignment.Center
            ) {
                WtCard(Modifier.padding(32.dp)) {
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("没能开始导航", color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(failText ?: "", color = AppColors.sub, fontSize = 12.sp, textAlign = TextAlign.Center)
                        WildSecondaryButton("返回", { abort() })
                    }
                }
            }
        }
    }

    // The membership screen covers only the review phase, and back closes it before review's own
    // back handling.
    if (showMembership && phase == Phase.REVIEW) {
        BackHandler { showMembership = false }
        Surface(Modifier.fillMaxSize(), color = AppColors.bg) {
            MembershipScreen(
                MembershipStore.membership,
                MembershipStore.isPaid,
                { showMembership = false }
            )
        }
    }
}
