/*
 * Recomputes the approach leg from the given point to the segment plan's start, with no via
 * points, after toggling the edge picked by seq and express, feeding the planner both the current
 * and the base forced-choice maps.
 */
package cn.galnevia.app.ui.nav

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.NavPlanner
import cn.galnevia.app.data.NavSegmentPlan
import cn.galnevia.app.navi.SegmentPlan

/** 两端接驳上/下边:按 seq、express 重算接驳段;无可用分段时保持原段+提示。 */
suspend fun retoggleApproach(
    segment: NavSegmentPlan,
    from: AiPlanPt,
    segmentPlan: SegmentPlan,
    seq: Int,
    express: Boolean,
    approachForce: MutableState<Map<String, String>>,
    approachBase: MutableState<Map<String, String>>,
    reloading: MutableState<Boolean>,
    approachSeg: MutableState<NavSegmentPlan?>,
    context: Context,
) {
    // The planner returns the new force map alongside the result; it is committed only with a plan
    // that has at least one leg and is dropped otherwise.
    val (newForce, r) = NavPlanner.retoggle(
        segment, approachForce.value, approachBase.value,
        from, segmentPlan.start, emptyList(), seq, express,
        segmentPlan.avoidCongestion, "approach",
    )
    reloading.value = false
    val best = r.plan
    if (best != null && best.legs.isNotEmpty()) {
        approachSeg.value = best; approachForce.value = newForce
    } else Toast.makeText(context, "这次没改成,还是按原来的分段走", Toast.LENGTH_SHORT).show()
}
