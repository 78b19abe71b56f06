/*
 * Holds the parameters of the latest route generation request and converts them to the API request
 * shape through toApi.
 */
package cn.galnevia.app.ui.createroute

import cn.galnevia.app.data.AIPlanRequest
import cn.galnevia.app.data.AIPlanVia
import cn.galnevia.app.data.AiPlanPt

/**
 * 最近一次生成请求 —— 记住领域参数(意图/起点/终点/调性/地区/途经点…)。
 */
data class RouteGenRequest(
    val intent: RouteGenIntent,
    val start: AiPlanPt?,
    val end: AiPlanPt,
    val vibe: AIVibe,
    val city: String? = null,
    val scale: RegionScale? = null,
    val level: String? = null,
    val riderWaypoints: List<AIPlanVia>? = null,
    val title: String = "",
) {
    /**
     * Scale is split into its hint and target distance, and with no scale targetKm is sent as 0;
     * the title is not passed to the API.
     */
    fun toApi(): AIPlanRequest = AIPlanRequest(
        start,
        end,
        vibe.key,
        city = city,
        scale = scale?.hint,
        targetKm = scale?.targetKm ?: 0,
        level = level,
        waypoints = riderWaypoints,
    )
}
