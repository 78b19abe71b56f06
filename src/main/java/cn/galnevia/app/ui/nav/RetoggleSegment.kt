/*
 * Recomputes one segment between the segment plan's start and the given end, through the via
 * points, after toggling the edge picked by seq and express; the current and base force maps plus
 * the route role and reference feed the planner.
 */
package cn.galnevia.app.ui.nav

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.NavPlanner
import cn.galnevia.app.data.NavSegmentPlan
import cn.galnevia.app.navi.SegmentPlan

/**
 * 升/降边:按 seq、express 重算这一段;成功则替换分段并更新强制选择,
 * 失败保持原段+提示。
 */
suspend fun retoggleSegment(
    segPlan: NavSegmentPlan,
    segmentPlan: SegmentPlan,
    end: AiPlanPt,
    via: List<AiPlanPt>,
    seq: Int,
    express: Boolean,
    routeRole: String,
    force: MutableState<Map<String, String>>,
    segBase: MutableState<Map<String, String>>,
    reloading: MutableState<Boolean>,
    seg: MutableState<NavSegmentPlan>,
    context: Context,
) {
    val (newForce, r) = NavPlanner.retoggle(
        segPlan, force.value, segBase.value, segmentPlan.start, end, via, seq, express,
        segmentPlan.avoidCongestion, routeRole, segmentPlan.routeRef,
    )
    reloading.value = false
    val best = r.plan
    // A non-null plan replaces the segment and commits the returned force map. On failure both
    // states keep their old values, and the failure message, or a fallback text when it is null,
    // is logged before the toast.
    if (best != null) { seg.value = best; force.value = newForce } else {
        val reason = r.failure?.message ?: "原因未知"
        Log.w("galnevia", "换腿重算失败: $reason")
        Toast.makeText(context, "这次没改成,还是按原来的分段走", Toast.LENGTH_SHORT).show()
    }
}
