package cn.galnevia.app.ui.createroute

import cn.galnevia.app.data.AISegmentRec
import cn.galnevia.app.data.AIWaypoint
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.RouteFacts

/** AI 预览路线（未保存）；[offTarget]/[outAndBack]=AI 偏题/往返标记，
 *  [polyline]=后端回传的折线。 */
data class PreviewRoute(
    val points: List<AiPlanPt>, val summary: String?,
    val segments: List<AISegmentRec>?, val waypoints: List<AIWaypoint>?,
    val distanceKm: Int?,
    val startName: String?,
    val endName: String?,
    val brief: String? = null, val facts: RouteFacts? = null, val aiNote: String? = null,
    val offTarget: Boolean = false, val outAndBack: Boolean = false,
    val polyline: String? = null,
    /** 出发点坐标；null=未提供。 */
    val startLat: Double? = null,
    val startLon: Double? = null,
    /** 终点坐标，同 [startLat]。 */
    val endLat: Double? = null,
    val endLon: Double? = null,
)
