package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * 卡片/关键词的「目的地限制」——无则按整区匹配，有则只拾取终点在
 * [minDisplacementCc] 半径内的命中。[tier] 记录解析用的档位。
 *
 * [edge]（非 null）表示「直指非 POI 边」。形状解不出时即无
 * edge——只丢 hint 不带崩（lenient）。
 */
@Serializable
data class DestRestriction(
    val id: String = "",
    val text: String = "",
    val tier: String? = null,
    val minDisplacementCc: Int? = null,
    @Serializable(with = DestEdgeLenientSerializer::class) val edge: Edge? = null,
) {
    /** 越界线段的最小持久形态（id/意图标题一律不存）。 */
    @Serializable data class Edge(val lat: Double, val lon: Double, val name: String? = null, val label: String, val walkM: Int)
}
