/*
 * Holds one route's full detail as a serializable data class, with defaults or nulls for most
 * fields so that decoding still works when the JSON leaves them out. Photos decode through a
 * custom list serializer. Two members are derived rather than stored: showsOutline reads the
 * geometry marker, and isOffroadSurface combines the parsed surface with that marker.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RouteDetail(
    val id: String,
    val title: String,
    val travelMode: TravelMode,
    val distanceM: Int,
    val durationS: Int,
    val difficulty: Difficulty,
    val tags: List<String> = emptyList(),
    val regionName: String = "",
    val replicateCount: Int = 0,
    val checkinCount: Int = 0,
    val coverUrl: String? = null,
    // 作者公开名片
    val authorName: String = "佚名",
    val authorAvatarUrl: String? = null,
    val authorUserId: String? = null,
    val authorLevel: Int = 1,
    val authorLevelTitle: String = "",
    val authorIsMember: Boolean = false,
    val authorIsSystem: Boolean = false,
    val favoriteCount: Int = 0,
    val favoritedByMe: Boolean = false,
    val checkedInByMe: Boolean = false,
    val vehicleType: String? = null,
    val roadCondition: String? = null,
    @Serializable(with = RoutePhotoListSerializer::class)
    val photos: List<RoutePhoto> = emptyList(),
    // AI 一句话简介 / 写给骑友的提示（缺失为 null）
    val aiBrief: String? = null,
    val aiNote: String? = null,
    // 路线序号
    val routeNo: Int? = null,
    // 片段列表，JSON 缺失即 []
    val segments: List<RouteSegment> = emptyList(),
    val segmentsNote: String? = null,
    // 有序航点 [start, via…, end]；缺失为 null
    val waypoints: List<RouteWaypoint>? = null,
    // 顶/踩/我的评分/速度，缺失为 null
    val likeCount: Int? = null,
    val dislikeCount: Int? = null,
    val myRating: Int? = null,
    val maxSpeedKmh: Int? = null,
    val avgSpeedKmh: Int? = null,
    // 审核状态
    val auditStatus: String? = null,
    // 弯道统计；缺失为 null
    val curves: RouteCurves? = null,
    // 弯道多预判；null = 无预判
    val curvy: Boolean? = null,
    // 路面类型，由 RouteSurface.of 解析
    val surface: String? = null,
    // 服务端路面事实
    val facts: RouteFacts? = null,
    // "outline" = 稀疏剪影轨迹；其他值/null = 全精度轨迹
    val geometry: String? = null,
    // geometry="outline" 时的文字摘要
    val outline: RouteOutline? = null,
    // 航点名
    val waypointNames: List<String>? = null,
    // 起点越野提示
    val offroadHint: OffroadHint? = null,
    val firstRide: FirstRide? = null,
) {
    // Has a getter and no backing field, so it is computed on each read and is not written out by
    // the serializer.
    val showsOutline: Boolean get() = geometry == "outline"
    fun isOffroadSurface(): Boolean {
        val knownSurface = RouteSurface.of(surface)
        // A known surface decides the result alone: Paved gives false even when geometry is
        // "outline", and any other known type gives true.
        if (knownSurface != null) return knownSurface != RouteSurface.Paved // 已知路面类型优先
        // When RouteSurface.of returns null, an outline route counts as off-road and a
        // full-precision one does not.
        return showsOutline // 路面类型未知时按剪影判定
    }
}
