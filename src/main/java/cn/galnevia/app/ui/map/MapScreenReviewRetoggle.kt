/*
 * Recomputes the current segment through NavPlanner.retoggle, feeding it the forced choices, base,
 * endpoints, via points, sequence, express flag and congestion setting read from Compose state. On
 * success the new plan and its box go to mapScreenApplySeg; on failure a warning is logged and a
 * short toast appears, while the segment state is left as it was.
 */
package cn.galnevia.app.ui.map

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.CandidateSet
import cn.galnevia.app.data.NavPlanner
import cn.galnevia.app.data.NavSegmentPlan
import com.baidu.mapapi.map.TextureMapView

/** 重算当前分段(沿用选中的 base、段起终点与必经点);失败时提示并保留原来的分段 */
internal suspend fun mapScreenReviewRetoggle(
    plan: NavSegmentPlan,
    f0: AiPlanPt,
    t0: AiPlanPt,
    seq: Int,
    express: Boolean,
    candId: Int?,
    context: Context,
    segForceState: MutableState<Map<String, String>>,
    segCandsState: MutableState<CandidateSet?>,
    segBaseState: MutableState<Map<String, String>>,
    segViaState: MutableState<List<AiPlanPt>>,
    avoidCongestionState: MutableState<Boolean>,
    segReloadingState: MutableState<Boolean>,
    mapView: TextureMapView,
    leaveFollowForFraming: () -> Unit,
    segPlanState: MutableState<NavSegmentPlan?>,
    navPlanState: MutableState<NavPlanState?>
) {
    val (box, r) = NavPlanner.retoggle(
        plan, segForceState.value,
        // 没有候选集或候选集未选 base 时,退回段自身的 base
        segCandsState.value?.selectedBase ?: segBaseState.value,
        f0, t0, segViaState.value, seq, express,
        avoidCongestionState.value
    )
    // Cleared before branching, so the loading indicator stops on both the success and the failure
    // path.
    segReloadingState.value = false
    r.plan?.let {
        mapScreenApplySeg(mapView, leaveFollowForFraming, segCandsState, segPlanState, segForceState, navPlanState, it, box, candId, f0, t0)
    } ?: Log.w("galnevia", "换腿重算失败: ${r.failure?.message ?: "原因未知"}")
        .also { Toast.makeText(context, "这次没改成,还是按原来的分段走", Toast.LENGTH_SHORT).show() }
}
