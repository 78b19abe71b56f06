/*
 * Offers the ways to replicate a saved route in a bottom sheet, and holds the join confirm dialog
 * and the custom-start picker used alongside it. The sheet first takes a recent cached position
 * fix, or locates once if there is none. It derives the route start from the dense coordinates or
 * the lowest-seq waypoint. From the fix and the start it computes a nearest-join candidate, kept
 * only if NearestJoin.eligible accepts it. It then builds two or three rows, whose callbacks hand
 * the fix, or the join with the skipped metres, back to the caller. StartPickerSheet closes itself
 * on pick and starts a run with a point approach through startRun.
 */
package cn.galnevia.app.ui.detail

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.background
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.LastFix
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.navi.NearestJoin
import cn.galnevia.app.navi.ReplicateApproach
import cn.galnevia.app.navi.ReplicateChoiceCopy
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.ui.map.PointPickPanel
import cn.galnevia.app.ui.map.hasLocationPermission
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope

/**
 * 「一键复刻」的选择底表：从路线起点出发（推荐）、自定义起点、就近切入（距离增益够才给）。
 * [onHere] 收到当前位置（可能为 null），[onJoin] 收到切入结果、当前位置与会跳过的米数。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReplicateChoiceSheet(
    detail: RouteDetail,
    onDismiss: () -> Unit,
    onHere: (AiPlanPt?) -> Unit,
    onByLocation: () -> Unit,
    onJoin: (NearestJoin.Result, AiPlanPt, Int) -> Unit,
) {
    val ctx = LocalContext.current
    // A cached fix is used only if it is no older than NearestJoin.FIX_MAX_AGE_MS; otherwise the
    // value starts as null.
    var fix by remember { mutableStateOf(LastFix.fresh(NearestJoin.FIX_MAX_AGE_MS)) }
    // The locating state starts true only when no cached fix was found.
    var locating by remember { mutableStateOf(fix == null) }
    LaunchedEffect(Unit) {
        // This runs once per sheet. locating is cleared even when locateOnce yields null, so the
        // first row stops showing a waiting state.
        if (fix == null) fix = LastFix.locateOnce(ctx)
        locating = false
    }
    // Keyed on detail.id, so the dense coordinates are not rebuilt on every recomposition.
    val coords = remember(detail.id) { SegmentPlan.denseCoords(detail) }
    // The start is the first point of the first coordinate run, falling back to the waypoint with
    // the smallest seq. It is null when neither exists.
    val start = coords?.firstOrNull()?.firstOrNull()
        ?: detail.waypoints?.minByOrNull { it.seq }?.let { AiPlanPt(it.lat, it.lon, it.name) }
    // The state is copied to a local so the null checks below can smart-cast it.
    val here = fix
    val join = if (here != null && start != null) {
        // The join is recomputed only when the fix or the route changes. It is dropped unless
        // NearestJoin.eligible accepts it.
        remember(here, detail.id) { computeNearestJoin(here, Geo(coords, start)) }?.takeIf { NearestJoin.eligible(it) }
    } else null
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            Text(ReplicateChoiceCopy.TITLE, color = AppColors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(ReplicateChoiceCopy.summary(detail.distanceM, detail.durationS), color = AppColors.sub, fontSize = 12.sp)
            Spacer(Modifier.size(8.dp))
            // Without a start, the first row always shows the no-fix text. Otherwise fixState
            // combines the fix, the locating state, a missing permission and the start.
            val row1Sub = if (start == null) ReplicateChoiceCopy.ROW1_NOFIX else when (
                NearestJoin.fixState(here, locating, !hasLocationPermission(ctx), start)) {
                NearestJoin.FixState.NEAR -> ReplicateChoiceCopy.ROW1_NEAR
                // This relies on fixState returning FAR only when here is non-null.
                NearestJoin.FixState.FAR -> ReplicateChoiceCopy.row1Far(NearestJoin.dStartM(here!!, start))
                else -> ReplicateChoiceCopy.ROW1_NOFIX
            }
            // The first row is always offered. onHere may receive null when no fix was obtained.
            ChoiceRow(ReplicateChoiceCopy.ROW1_TITLE, row1Sub, ReplicateChoiceCopy.ROW1_TAG) { onHere(here) }
            HorizontalDivider(color = AppColors.line)
            ChoiceRow(ReplicateChoiceCopy.ROW3_TITLE, ReplicateChoiceCopy.ROW3_SUB, null, onByLocation)
            if (join != null && here != null) {
                HorizontalDivider(color = AppColors.line)
                // The join distance is truncated to whole metres for display.
                val dJoin = join.dJoinM.toInt()
                val skip = NearestJoin.skipM(join, detail.distanceM)
                // A loop join shows only the distance to join. A one-way join also shows the
                // metres that will be skipped, and that same skip value is passed to onJoin.
                ChoiceRow(
                    ReplicateChoiceCopy.ROW4_TITLE,
                    if (join.loop) ReplicateChoiceCopy.row4Loop(dJoin) else ReplicateChoiceCopy.row4Oneway(dJoin, skip),
                    null,
                ) { onJoin(join, here, skip) }
            }
            TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                Text(ReplicateChoiceCopy.CANCEL, color = AppColors.sub)
            }
        }
    }
}

@Composable
private fun ChoiceRow(title: String, sub: String, tag: String?, onClick: () -> Unit) {
    // The whole row, title and subtitle, is the tap target.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp)) {
        Row {
            Text(title, color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            // The tag pill is drawn only when a tag is given; in the sheet above only the first
            // row has one.
            if (tag != null) {
                Spacer(Modifier.size(6.dp))
                Text(tag, color = AppColors.brand, fontSize = 11.sp,
                    modifier = Modifier.background(AppColors.brand.copy(alpha = 0.1f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 5.dp, vertical = 1.dp))
            }
        }
        Text(sub, color = AppColors.sub, fontSize = 12.sp)
    }
}

/** 就近切入的二次确认：说明会跳过的路段。 */
@Composable
fun JoinConfirmDialog(skipM: Int, onConfirm: () -> Unit, onCancel: () -> Unit) {
    // Dismissing the dialog outside its buttons counts as cancel.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(ReplicateChoiceCopy.CONFIRM_TITLE) },
        text = { Text(ReplicateChoiceCopy.confirmBody(skipM)) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(ReplicateChoiceCopy.CONFIRM_OK, color = AppColors.brand) } },
        dismissButton = { TextButton(onClick = onCancel) { Text(ReplicateChoiceCopy.CONFIRM_CANCEL) } },
    )
}

/** 自定义起点：搜一个地点，从那里先到路线起点再接上路线。 */
@Composable
internal fun StartPickerSheet(
    open: MutableState<Boolean>,
    detail: RouteDetail,
    context: Context,
    onStart: (SegmentPlan, () -> Unit) -> Unit,
    scope: CoroutineScope,
    replicated: MutableState<Boolean>,
    replicateCount: MutableIntState,
) {
    // The picker closes itself before the run starts. The picked place becomes a Point approach,
    // and the last startRun argument is passed as null.
    PointPickPanel(
        onPick = { lat, lon, name ->
            open.value = false
            startRun(detail, context, onStart, scope, replicated, replicateCount,
                ReplicateApproach.Point(AiPlanPt(lat, lon, name)), null)
        },
        title = ReplicateChoiceCopy.ROW3_TITLE,
        placeholder = "搜起点(如:杭州东站)",
        onBack = { open.value = false },
    )
}
