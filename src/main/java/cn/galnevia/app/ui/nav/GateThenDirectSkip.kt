/*
 * Passes every argument unchanged to gateThenDirect and adds one fixed note as its last argument.
 * It suspends for as long as gateThenDirect does, and the caller's state holders are shared with
 * that call.
 */
package cn.galnevia.app.ui.nav

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.GateVerdict
import cn.galnevia.app.data.NavSegmentPlan
import cn.galnevia.app.navi.NaviController
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.ui.common.BackgroundRunGuideState

/** 以“跳过分段,按原路线一次跑完”为说明调用 [gateThenDirect]。 */
internal suspend fun gateThenDirectSkip(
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
) {
    // Arguments are positional, so their order must match gateThenDirect's parameters. runNote,
    // degradedNote and failText are all MutableState<String?>, so swapping any two of them would
    // still compile but send text to the wrong state.
    gateThenDirect(plan, end, via, routeRole, phase, stage, gatePrompt, afterPrompt,
        context, onDone, bgGuide, approachSeg, controller,
        runNote, degradedNote, failText, onStarted,
        "跳过分段,按原路线一次跑完")
}
