/*
 * Holds the map pins and a route polyline; companion helpers build the pins from start, via and
 * end points, and parse a line string into points.
 */
package cn.galnevia.app.ui.createroute

import cn.galnevia.app.data.AiPlanPt

// AI 路线地图展示内容：起/途/终点图钉 + 方案路线折线（pins/line 为不可变值）。
data class RouteGenMapContent(
    val pins: List<RouteGenPin> = emptyList(),
    val line: List<AiPlanPt> = emptyList(),
) {
    companion object {
        // 由起/途/终点组装图钉（传 null 跳过对应钉）
        fun pins(start: AiPlanPt?, vias: List<AiPlanPt>, end: AiPlanPt?): List<RouteGenPin> = buildList {
            if (start != null) add(RouteGenPin(RouteGenPin.Kind.start, start.lat, start.lon))
            // Via pins are numbered from 1, so the third via gets 3.
            vias.forEachIndexed { i, v -> add(RouteGenPin(RouteGenPin.Kind.via, v.lat, v.lon, i + 1)) }
            if (end != null) add(RouteGenPin(RouteGenPin.Kind.end, end.lat, end.lon))
        }

        // 折线格式 "lng,lat;lng,lat;..."，无法解析的段跳过
        fun parseLine(s: String?): List<AiPlanPt> =
            (s ?: "").split(';').mapNotNull { seg ->
                val p = seg.split(',')
                // A null or empty string yields one empty segment that fails here, giving an empty
                // list.
                val lng = p.getOrNull(0)?.trim()?.toDoubleOrNull() ?: return@mapNotNull null
                val lat = p.getOrNull(1)?.trim()?.toDoubleOrNull() ?: return@mapNotNull null
                // Segments list longitude first, but the point is built latitude first, so
                // "120.1,30.2" gives latitude 30.2.
                AiPlanPt(lat, lng)
            }
    }
}
