package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 解析路线的一段。 */
@Serializable
data class RouteSegment(
    val seq: Int,
    @Serializable(with = RoadClassSerializer::class)
    val roadClass: RoadClass,
    val distanceM: Int,
    val durationS: Int = 0,
    val entryTollStation: String? = null,
    /** 本段坐标串。 */
    val polyline: String = "",
    /** 路线事实，缺省为 null。 */
    @Serializable(with = RouteFactsSerializer::class)
    val facts: RouteFacts? = null,
    /** 本段 POI。 */
    @Serializable(with = RouteSegmentPoisSerializer::class)
    val pois: List<RouteSegmentPoi>? = null,
)
