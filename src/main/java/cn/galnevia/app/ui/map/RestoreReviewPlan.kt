/*
 * Rebuilds a segment plan from sp and the endpoints f0 and t0, reading segVia and avoidCongestion
 * at call time. segReloading is reset as soon as the planner returns, whichever branch follows. On
 * success the forces come from SegForce.adopted over an empty base map instead of segForce's
 * current value, and candId and the endpoints pass straight through.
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
import cn.galnevia.app.data.SegForce
import com.baidu.mapapi.map.TextureMapView

/**
 * 按当前途经点与避堵设置恢复推荐分段：成功则经 applySeg 应用，失败则记录日志并提示。
 */
internal suspend fun restoreReviewPlan(
    sp: NavSegmentPlan,
    f0: AiPlanPt, t0: AiPlanPt,
    candId: Int?,
    context: Context,
    segVia: MutableState<List<AiPlanPt>>,
    avoidCongestion: MutableState<Boolean>,
    segReloading: MutableState<Boolean>,
    mapView: TextureMapView,
    leaveFollowForFraming: () -> Unit,
    segCands: MutableState<CandidateSet?>,
    segPlan: MutableState<NavSegmentPlan?>,
    segForce: MutableState<Map<String, String>>,
    navPlan: MutableState<NavPlanState?>,
) {
    val result = NavPlanner.restore(sp, f0, t0, segVia.value, avoidCongestion.value)
    segReloading.value = false  // 结束加载态
    val rp = result.plan
    if (rp != null) mapScreenApplySeg(mapView, leaveFollowForFraming, segCands, segPlan, segForce, navPlan, rp, SegForce.adopted(rp, emptyMap()), candId, f0, t0)
    else {
        // A null failure falls back to a fixed placeholder reason.
        val why = result.failure?.message ?: "原因未知"
        Log.w("galnevia", "恢复推荐失败: $why")
        Toast.makeText(
            context, "这次没恢复成,还是按现在的分段走", Toast.LENGTH_SHORT,
        ).show()
    }
}
