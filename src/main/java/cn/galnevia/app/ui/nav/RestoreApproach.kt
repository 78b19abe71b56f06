/*
 * Rebuilds the approach leg from the given point to the segment plan's start with no via points.
 * On success it installs the new plan and a freshly adopted forced-choice map; otherwise it leaves
 * both states untouched and shows a toast.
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

/** 恢复接驳默认:按同一起终点重新规划接驳段,并清掉强制选择。 */
suspend fun restoreApproach(
    segment: NavSegmentPlan,
    from: AiPlanPt,
    segmentPlan: SegmentPlan,
    reloading: MutableState<Boolean>,
    approachSeg: MutableState<NavSegmentPlan?>,
    approachForce: MutableState<Map<String, String>>,
    context: Context,
) {
    val r = NavPlanner.restore(segment, from, segmentPlan.start, emptyList(),
        segmentPlan.avoidCongestion, "approach")
    reloading.value = false
    val best = r.plan
    // An approach result with zero legs counts as a failure, so the current approach segment is
    // kept.
    if (best != null && best.legs.isNotEmpty()) {
        approachSeg.value = best; approachForce.value = SegForce.adopted(best, emptyMap())
    } else Toast.makeText(context, "这次没恢复成,还是按现在的分段走", Toast.LENGTH_SHORT).show()
}
