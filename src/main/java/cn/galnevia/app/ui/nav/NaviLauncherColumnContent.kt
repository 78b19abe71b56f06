/*
 * Renders the body of a route-planning progress card: a spinner, a title and hint picked from the
 * current phase and controller stage, extra notes during planning, and one action button. Every
 * value it shows or changes lives in MutableState holders passed in by the caller, so the card
 * recomposes whenever phase, stage or notes change. In the skeleton phase the button cancels the
 * running job and launches a fresh runPlanning coroutine on the shared scope with the same
 * holders. In every other phase it cancels the job and the controller, then calls onDone.
 */
package cn.galnevia.app.ui.nav

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.GateVerdict
import cn.galnevia.app.data.NavSegmentPlan
import cn.galnevia.app.navi.NaviController
import cn.galnevia.app.navi.NaviVoice
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.ui.common.BackgroundRunGuideState
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.launch

/**
 * Body of the planning progress card (WtCard content).
 */
@Suppress("ComplexCondition", "FunctionNaming", "LongParameterList", "TooManyFunctions")
internal class NaviLauncherColumnContent(
    private val skeletonJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val phase: androidx.compose.runtime.MutableState<Phase>,
    private val plan: SegmentPlan,
    private val end: AiPlanPt,
    private val via: List<AiPlanPt>,
    private val routeRole: String?,
    private val stage: androidx.compose.runtime.MutableState<
        cn.galnevia.app.navi.NaviController.Stage,
        >,
    private val gatePrompt: androidx.compose.runtime.MutableState<GateVerdict?>,
    private val afterPrompt: androidx.compose.runtime.MutableState<(() -> Unit)?>,
    private val approachSeg: androidx.compose.runtime.MutableState<NavSegmentPlan?>,
    private val context: android.content.Context,
    private val onDone: () -> Unit,
    private val bgGuide: BackgroundRunGuideState,
    private val runNote: androidx.compose.runtime.MutableState<String?>,
    private val degradedNote: androidx.compose.runtime.MutableState<String?>,
    private val failText: androidx.compose.runtime.MutableState<String?>,
    private val onStarted: () -> Unit,
    private val controller: androidx.compose.runtime.MutableState<NaviController?>,
) {
    /**
     * Content is an extension on ColumnScope, so it can only be called inside a Column and needs
     * an instance of this class in scope as well.
     */
    @Composable
    @Suppress("LongMethod")
    fun ColumnScope.Content() {
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CircularProgressIndicator(Modifier.size(36.dp), color = AppColors.brand)
            // engineStage and waitPreviousStage are true only while phase is PLANNING, so a
            // leftover stage value from an earlier run cannot change the text shown in GATE or
            // SKELETON.
            val planning = phase.value == Phase.PLANNING
            val engineStage = planning && stage.value == NaviController.Stage.ENGINE
            val waitPreviousStage = planning && stage.value == NaviController.Stage.WAIT_PREVIOUS
            Text(
                when {
                    phase.value == Phase.GATE -> "正在确认摩托合规规划…"
                    phase.value == Phase.SKELETON -> "正在按省界分段…"
                    engineStage -> "正在准备导航…"
                    waitPreviousStage -> "正在等上一次路线规划结束…"
                    else -> "正在规划路线…"
                },
                color = AppColors.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The hint uses the same conditions in the same order as the title, so a new phase or
            // stage needs a matching branch in both.
            val hint = when {
                phase.value == Phase.GATE -> "最多几秒;确认不了就照常导航"
                phase.value == Phase.SKELETON -> "逐段安排走法要几秒,取消就整条一次跑完"
                engineStage -> "首次打开导航要十几秒,等它起来就开始算路"
                waitPreviousStage -> "结束后会自动接着规划,最多等半分钟"
                else -> "算路中,弱网时最长一分多钟"
            }
            Text(hint, color = AppColors.sub, fontSize = 12.sp, textAlign = TextAlign.Center)
            if (phase.value == Phase.PLANNING) {
                // 规划阶段:显示非空的运行提示、降级提示和语音降级提示
                runNote.value?.takeIf { it.isNotBlank() }?.let { n ->
                    Text(n, color = AppColors.brand, fontSize = 12.sp, textAlign = TextAlign.Center)
                }
                // A blank string counts the same as null here, so setting a note to an empty or
                // whitespace string hides its line.
                degradedNote.value?.takeIf { it.isNotBlank() }?.let { n ->
                    Text(n, color = AppColors.warn, fontSize = 12.sp, textAlign = TextAlign.Center)
                }
                // The voice notice is read fresh on each recomposition rather than held in a state
                // here, so a change to it shows only when something else triggers a recomposition.
                NaviVoice.degradedNotice()?.let { n ->
                    Text(
                        n,
                        color = AppColors.sub,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            if (phase.value == Phase.SKELETON) {
                // "不等了":取消骨架任务,重新启动规划
                WildSecondaryButton("不等了,直接导航") {
                    // Cancelling before the reassignment keeps a single skeleton job alive,
                    // because the new launch overwrites the holder and the old job would otherwise
                    // keep running unreferenced.
                    skeletonJob.value?.cancel()
                    skeletonJob.value = scope.launch {
                        // runPlanning receives the same phase, stage and note holders this card
                        // reads, so its progress updates drive the title, hint and notes above.
                        runPlanning(
                            plan = plan, end = end, via = via, role = routeRole,
                            phase = phase, stage = stage, gatePrompt = gatePrompt,
                            afterPrompt = afterPrompt, context = context, onDone = onDone,
                            bgGuide = bgGuide, approachSeg = approachSeg,
                            controller = controller, runNote = runNote,
                            degradedNote = degradedNote, failText = failText, onStarted = onStarted,
                        )
                    }
                }
            } else {
                // 取消:停掉骨架任务和 controller,再回调 onDone
                WildSecondaryButton("取消") {
                    skeletonJob.value?.cancel()
                    // The controller holder can still be null if planning has not created one yet,
                    // in which case only the job is cancelled.
                    controller.value?.cancel()
                    // onDone runs after both cancel calls, even when neither a job nor a
                    // controller existed.
                    onDone()
                }
            }
        }
    }
}
