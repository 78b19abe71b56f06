package cn.galnevia.app.ui.map

import cn.galnevia.app.data.AiPlanPt

/**
 * 导航规划的摘要:目的地名称、距离/时长、终点坐标、出发点、是否驾车与途经点。
 */
internal data class NavPlanState(
    val destName: String,
    val distanceM: Int,
    val durationS: Int,
    val destLat: Double = 0.0,
    val destLon: Double = 0.0,
    val fromPt: AiPlanPt? = null,
    val car: Boolean = false,
    val via: List<AiPlanPt> = emptyList()
)
