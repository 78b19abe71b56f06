/*
 * Re-plans one segment from the segment plan's start to the given end through the via points,
 * passing on its role and route reference, and on success replaces the segment state and resets
 * its forced choices.
 */
package cn.galnevia.app.ui.nav

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.NavPlanner
import cn.galnevia.app.data.NavSegmentPlan
import cn.galnevia.app.data.SegForce
import cn.galnevia.app.navi.SegmentPlan

/**
 * 恢复默认(放弃临时调整):按同一起终点重新规划这一段;
 * 成功则替换当前分段并重置强制选择,失败保持原段+提示。
 */
suspend fun restoreSegment(
    segPlan: NavSegmentPlan,
    segmentPlan: SegmentPlan,
    end: AiPlanPt,
    via: List<AiPlanPt>,
    routeRole: String,
    reloading: MutableState<Boolean>,
    seg: MutableState<NavSegmentPlan>,
    force: MutableState<Map<String, String>>,
    context: Context,
) {
    val r = NavPlanner.restore(
        segPlan, segmentPlan.start, end, via,
        segmentPlan.avoidCongestion, routeRole, segmentPlan.routeRef,
    )
    // Cleared before the result is checked, so the loading flag drops on both outcomes.
    reloading.value = false
    val best = r.plan
    // Any non-null plan is accepted here, even one with no legs.
    if (best != null) { seg.value = best; force.value = SegForce.adopted(best, emptyMap()) }
    else Toast.makeText(context, "这次没恢复成,还是按现在的分段走", Toast.LENGTH_SHORT).show()
}
