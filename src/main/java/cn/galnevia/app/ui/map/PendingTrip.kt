package cn.galnevia.app.ui.map

import cn.galnevia.app.data.AiPlanPt

/** 待开始的行程 */
data class PendingTrip(
    /** 出发点 */
    val start: AiPlanPt?,
    /** 途经点 */
    val via: List<AiPlanPt>,
    /** 终点 */
    val end: AiPlanPt
)
