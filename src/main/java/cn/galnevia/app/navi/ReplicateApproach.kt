/*
 * A closed set of join actions: stay here, possibly as an optional step, or go to a given plan
 * point.
 */
package cn.galnevia.app.navi

import cn.galnevia.app.data.AiPlanPt

/** 接入动作:留原地 / 去指定点 */
sealed interface ReplicateApproach {
    /** 留原地。[optional] = 是否可选 */
    data class Here(val optional: Boolean) : ReplicateApproach
    data class Point(val p: AiPlanPt) : ReplicateApproach
}
