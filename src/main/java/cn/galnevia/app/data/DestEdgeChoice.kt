package cn.galnevia.app.data

/**
 * destination steering 落到 edge 上的透出载荷：[originalEnd] 为该终点的原端点，
 * [walkM] 为步行距离（米）。
 */
data class DestEdgeChoice(
    val originalEnd: AiPlanPt,
    val walkM: Int,
)
