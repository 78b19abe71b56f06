/*
 * Serializable holder for one suggested route: start and end points, optional waypoints and
 * segments, summaries, distance, duration, curviness and route facts.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when any key is absent; missing
 * coordinates become 0.0, and facts are handled by RouteFactsSerializer.
 */
@Serializable
data class AIRouteOption(
    val startName: String? = null, val startLat: Double = 0.0, val startLon: Double = 0.0,
    val endName: String? = null, val endLat: Double = 0.0, val endLon: Double = 0.0,
    val waypoints: List<AIWaypoint>? = null, val segments: List<AISegmentRec>? = null,
    val summary: String? = null, val brief: String? = null,
    val distanceKm: Int? = null, val offTarget: Boolean = false, val outAndBack: Boolean = false,
    val polyline: String? = null,        // 인코딩된 폴리라인 문자열
    val curviness: Double? = null,
    @Serializable(with = RouteFactsSerializer::class)
    val facts: RouteFacts? = null,
    val aiNote: String? = null,
    val durationMin: Int? = null         // 경로 총 시간(분)
)
