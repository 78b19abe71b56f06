package cn.galnevia.app.data

/** 一根柱：某天的骑行距离（m）。[beforeStart] 为 true 表示该天早于统计起始点。 */
data class RideReportBar(val key: Int, val distanceM: Long, val beforeStart: Boolean)
