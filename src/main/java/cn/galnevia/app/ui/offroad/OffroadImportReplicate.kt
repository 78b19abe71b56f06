/*
 * Lets the user follow an imported off-road route. The draft is wrapped as a one-segment
 * RouteDetail, and each choice from ReplicateChoiceSheet is passed to startRun or startJoined.
 * Those build a SegmentPlan, clear its route references, call onDismiss and then hand the plan to
 * onRun, or show a toast when no plan comes back. Two remembered states hold the host between
 * steps: the pending join awaiting confirmation and the visibility of the custom start-point
 * sheet.
 */
package cn.galnevia.app.ui.offroad

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.Difficulty
import cn.galnevia.app.data.RoadClass
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.data.RouteSegment
import cn.galnevia.app.data.RouteSurface
import cn.galnevia.app.data.TravelMode
import cn.galnevia.app.navi.NearestJoin
import cn.galnevia.app.navi.ReplicateApproach
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.ui.detail.JoinConfirmDialog
import cn.galnevia.app.ui.detail.ReplicateChoiceSheet
import cn.galnevia.app.ui.map.PointPickPanel

/** 构造一个只读的 [RouteDetail] 供 ReplicateChoiceSheet 使用：单段，折线取 oi.polyline，
 *  surface 为 Paved，其余字段取默认值。 */
fun OffroadImport.replicateDetail(): RouteDetail = RouteDetail(
    id = this.id, title = this.title, travelMode = TravelMode.moto,
    distanceM = this.distanceM, durationS = this.durationS ?: 0,
    difficulty = Difficulty.medium,
    aiBrief = this.brief,
    segments = listOf(RouteSegment(seq = 1, roadClass = RoadClass.other,
        distanceM = this.distanceM, durationS = this.durationS ?: 0,
        polyline = this.polyline)),
    surface = RouteSurface.Paved.api,
)

/** 清空计划上的两个路线引用字段，导入路线不关联已保存的路线。 */
fun SegmentPlan.asImportReplicate(): SegmentPlan = copy(sourceRouteId = null, routeRef = null)

/** OffRoad 导入路线的"跟着走"宿主：[show] 为 true 时弹出 ReplicateChoiceSheet，
 *  编排 startRun、JoinConfirmDialog 和自定义起点面板。 */
@Composable
fun ImportReplicateHost(draft: OffroadImport, show: Boolean,
    onDismiss: () -> Unit, onRun: (cn.galnevia.app.navi.SegmentPlan) -> Unit) {
    val ctx = LocalContext.current
    // The detail is rebuilt only when id, polyline, title, durationS or brief changes; other draft
    // fields are not keys.
    val detail = remember(draft.id, draft.polyline, draft.title, draft.durationS, draft.brief) { draft.replicateDetail() }
    // Set by onByLocation after onDismiss has closed the choice sheet, so the point-pick sheet
    // replaces it rather than stacking on top.
    val showSheet = remember { mutableStateOf(false) }
    // Holds a non-loop join until the user confirms it: the join result, the point and the Int
    // that JoinConfirmDialog receives.
    val pendingJoin = remember { mutableStateOf<Triple<NearestJoin.Result, cn.galnevia.app.data.AiPlanPt, Int>?>(null) }

    // Loop joins start at once; any other join is parked in pendingJoin, so the dialog below
    // appears.
    if (show) {
        ReplicateChoiceSheet(detail,
            onDismiss = onDismiss,
            onHere = { pt -> startRun(detail, onDismiss, onRun, ctx, ReplicateApproach.Here(true), pt) },
            onByLocation = { onDismiss(); showSheet.value = true },
            onJoin = { j, pt, d ->
                if (j.loop) startJoined(detail, onDismiss, onRun, ctx, j, pt)
                else pendingJoin.value = Triple(j, pt, d)
            })
    }

    // Both buttons reset pendingJoin to null, which removes the dialog on the next recomposition.
    pendingJoin.value?.let { (j, pt, d) ->
        JoinConfirmDialog(d,
            onConfirm = { pendingJoin.value = null; startJoined(detail, onDismiss, onRun, ctx, j, pt) },
            onCancel = { pendingJoin.value = null })
    }

    if (showSheet.value) {
        ModalBottomSheet(onDismissRequest = { showSheet.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
            // A picked point closes this sheet and starts a Point approach with a null pt.
            PointPickPanel(
                onPick = { lat, lon, name ->
                    showSheet.value = false
                    startRun(detail, onDismiss, onRun, ctx,
                        ReplicateApproach.Point(cn.galnevia.app.data.AiPlanPt(lat, lon, name)), null)
                },
                title = "自定义起点",
                placeholder = "搜起点(如:杭州东站)",
                onBack = { showSheet.value = false })
        }
    }
}

private fun noMap(ctx: android.content.Context) =
    Toast.makeText(ctx, "这条路线只有文字描述,没有可以照着走的路线图,暂时不能直接导航",
        Toast.LENGTH_LONG).show()

private fun startRun(d: RouteDetail, onDismiss: () -> Unit, onRun: (SegmentPlan) -> Unit,
    ctx: android.content.Context, mode: ReplicateApproach, pt: cn.galnevia.app.data.AiPlanPt?) {
    // A null plan returns with only the toast, so onDismiss is not called and the open sheet stays
    // visible.
    val plan = SegmentPlan.fromRouteDetail(d, mode, pt) ?: return noMap(ctx)
    onDismiss(); onRun(plan.asImportReplicate())
}

private fun startJoined(d: RouteDetail, onDismiss: () -> Unit, onRun: (SegmentPlan) -> Unit,
    ctx: android.content.Context, join: NearestJoin.Result, pt: cn.galnevia.app.data.AiPlanPt?) {
    // Without a point the join cannot be used, so this falls back to a Here(true) run.
    if (pt == null) return startRun(d, onDismiss, onRun, ctx, ReplicateApproach.Here(true), null)
    val plan = SegmentPlan.fromRouteDetailJoined(d, join, pt) ?: return noMap(ctx)
    onDismiss(); onRun(plan.asImportReplicate())
}
