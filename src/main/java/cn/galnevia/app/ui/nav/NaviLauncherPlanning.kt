package cn.galnevia.app.ui.nav

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.GateVerdict
import cn.galnevia.app.data.MotoGateStore
import cn.galnevia.app.data.NavSegmentPlan
import cn.galnevia.app.data.SessionGate
import cn.galnevia.app.navi.NaviController
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.ui.common.BackgroundRunGuideState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/*
 * 起导航壳(NaviLauncher)的规划卡用到的流程,状态经 MutableState 持有者读写,
 * 与 NaviLauncher 里同名的本地流程一致:过摩托闸 → 需要时弹底单 → 按原路线一次跑完。
 */

/** 等导航引擎:切到规划阶段的「正在准备导航」。 */
internal fun showEngineWait(phase: MutableState<Phase>, stage: MutableState<NaviController.Stage>) {
    phase.value = Phase.PLANNING
    stage.value = NaviController.Stage.ENGINE
}

/** 「不等了,直接导航」:不再分段,过闸后按原路线一次跑完。 */
internal suspend fun runPlanning(
    plan: SegmentPlan,
    end: AiPlanPt,
    via: List<AiPlanPt>,
    role: String?,
    phase: MutableState<Phase>,
    stage: MutableState<NaviController.Stage>,
    gatePrompt: MutableState<GateVerdict?>,
    afterPrompt: MutableState<(() -> Unit)?>,
    context: Context,
    onDone: () -> Unit,
    bgGuide: BackgroundRunGuideState,
    approachSeg: MutableState<NavSegmentPlan?>,
    controller: MutableState<NaviController?>,
    runNote: MutableState<String?>,
    degradedNote: MutableState<String?>,
    failText: MutableState<String?>,
    onStarted: () -> Unit,
) = gateThenDirectSkip(
    plan, end, via, role, phase, stage, gatePrompt, afterPrompt, context, onDone, bgGuide,
    approachSeg, controller, runNote, degradedNote, failText, onStarted,
)

/** 过摩托闸后直接导航,[note] 作为起步提示。 */
internal suspend fun gateThenDirect(
    plan: SegmentPlan,
    end: AiPlanPt,
    via: List<AiPlanPt>,
    routeRole: String?,
    phase: MutableState<Phase>,
    stage: MutableState<NaviController.Stage>,
    gatePrompt: MutableState<GateVerdict?>,
    afterPrompt: MutableState<(() -> Unit)?>,
    context: Context,
    onDone: () -> Unit,
    bgGuide: BackgroundRunGuideState,
    approachSeg: MutableState<NavSegmentPlan?>,
    controller: MutableState<NaviController?>,
    runNote: MutableState<String?>,
    degradedNote: MutableState<String?>,
    failText: MutableState<String?>,
    onStarted: () -> Unit,
    note: String,
) {
    phase.value = Phase.GATE
    val pre = MotoGateStore.check(plan.start, end, via, routeRole, plan.routeRef)
    currentCoroutineContext().ensureActive()
    val engine = MotoGateStore.awaitEngine(pre, EngineWaitAction(phase, stage))
    currentCoroutineContext().ensureActive()
    fun startNow(activity: Activity, p: SegmentPlan) {
        phase.value = Phase.PLANNING
        runNote.value = listOfNotNull(p.segmentNote?.takeIf { it.isNotBlank() }, p.motoUsageNote).joinToString(" · ").takeIf { it.isNotBlank() }
        degradedNote.value = p.degradedNote
        stage.value = NaviController.Stage.ENGINE
        val c = NaviController(p)
        c.onStage = { stage.value = it }
        c.onHint = { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
        c.onFailed = { failText.value = it; phase.value = Phase.FAILED }
        c.onStarted = {
            p.startToast(c.vehicleUsed)?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
            onStarted()
        }
        controller.value = c
        c.start(activity)
    }
    fun direct() {
        // A blocked verdict never starts navigation; it stays a prompt with nothing to continue to.
        if (engine.blocked || SessionGate.banned) {
            gatePrompt.value = if (SessionGate.banned) MotoGateStore.bannedVerdict() else engine
            afterPrompt.value = null
            phase.value = Phase.PROMPT
            return
        }
        var next = plan.copy(
            vehicleHint = engine.vehicle,
            degradedNote = if (engine.needsSheet) MotoGateCopy.title(engine.reason) else null,
            segmentNote = note,
            motoUsageNote = engine.chargedNote,
            tripConfirm = engine.confirm,
            gateEngineDown = engine.isCar && engine.reason == "engine_unavailable",
        )
        approachSeg.value?.let { if (next.approachFrom != null) next = next.copy(approachSeg = it) }
        if (next.resumeVia == null) next = next.copy(resumeVia = via, keyVia = next.keyVia ?: via)
        val activity = context as? Activity
        if (activity == null) {
            Toast.makeText(context, "无法打开导航页", Toast.LENGTH_LONG).show()
            onDone()
            return
        }
        val ready = next
        bgGuide.gate { startNow(activity, ready) }
    }
    if (!engine.needsSheet) { direct(); return }
    gatePrompt.value = engine
    afterPrompt.value = if (engine.blocked) null else ::direct
    phase.value = Phase.PROMPT
}
