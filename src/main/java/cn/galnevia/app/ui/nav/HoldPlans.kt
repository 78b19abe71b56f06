/*
 * Holds three fixed SegmentPlan fixtures for navigation self-tests: a direct single-leg plan, a
 * two-stop plan, and a single-leg plan described as unplannable.
 */
package cn.galnevia.app.ui.nav

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.navi.RoadType
import cn.galnevia.app.navi.SegmentPlan

// ── 导航自测夹具 ────────────────────────────────────────────────
// 一条单段、一条多段、一条规划不出来的方案。

internal object HoldPlans {
    /**
     * These two points start and end the direct plan, and xixi also starts the skeleton plan.
     */
    private val xixi = AiPlanPt(30.2741, 120.0721, "西溪湿地")
    private val square = AiPlanPt(30.2763, 120.1636, "西湖文化广场")

    /** 单段,无过境点。 */
    val direct: SegmentPlan = SegmentPlan.single(xixi, square, "无高速段,按原路线一次跑完")

    /** 多段:经余杭区、德清县。 */
    val skeleton: SegmentPlan = SegmentPlan(
        xixi, listOf(AiPlanPt(30.42, 120.03, "余杭区"), AiPlanPt(30.54, 119.97, "德清县")),
        listOf(RoadType.NATIONAL, RoadType.EXPRESS)
    )

    /** 端点规划不出来的方案。 */
    val failing: SegmentPlan = SegmentPlan.single(
        AiPlanPt(40.1792, 44.4991, "埃里温"),
        AiPlanPt(40.1872, 44.5152, "共和国广场"),
        "无高速段,按原路线一次跑完"
    )
}
