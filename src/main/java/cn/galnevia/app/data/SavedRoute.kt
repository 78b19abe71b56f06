/*
 * Stores a saved route as serializable data: waypoints and one road type per segment. The label
 * properties `convertible`, `startName`, `endName` and `roadSummary` are recomputed from `points`
 * and `segmentTypes` on every read; nothing is cached.
 */
package cn.galnevia.app.data

import java.util.UUID
import kotlinx.serialization.Serializable

// ═══════════════════════════════════════════════════════════════
//  路线收藏
//  存路点 + 每段道路类型，不存选车。
//  满足 convertible 时可转成计划。
// ═══════════════════════════════════════════════════════════════

@Serializable
data class SavedRoute(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val createdAt: Long = System.currentTimeMillis(),
    // 点序列：hasStart=true 则 [0]=起点；否则从“我的位置”起步
    val points: List<AiPlanPt> = emptyList(),
    // 每段道路类型（national/express/any）
    val segmentTypes: List<String> = emptyList(),
    val hasStart: Boolean = true,
    // 距离/vibe/摘要（仅文案，可无）
    val distanceKm: Int? = null,
    val vibe: String? = null,
    val summary: String? = null,
    // 路线 polyline（encoded）
    val polyline: String? = null,
    // 服务端路线 id
    val serverRouteId: String? = null,
    // 保存时的 forceRoad 映射
    val forceRoad: Map<String, String>? = null,
    // 保存时的服务端 gateway
    val gateway: String? = null,
    // 保存时的路线偏好
    val avoidCost: Boolean? = null,
    val avoidCongestion: Boolean? = null,
    // 账号隔离归属
    val owner: String? = null,
) {
    /**
     * With a start, two points are needed (start plus a destination); without one, a single point
     * is enough because the route begins from the current location.
     */
    val convertible: Boolean get() = if (hasStart) points.size >= 2 else points.isNotEmpty()
    /**
     * When hasStart is false, points[0] is not a start, so the fixed label is used instead of its
     * name.
     */
    val startName: String get() = if (!hasStart) "我的位置" else (points.firstOrNull()?.name ?: "起点")
    val endName: String get() = points.lastOrNull()?.name ?: "终点"
    // 道路组成摘要：地面×1 · 高速×6 · 不限×2
    val roadSummary: String get() {
        val parts = mutableListOf<String>()
        // Types other than national, express or any are not counted; for example
        // ["express","express","any"] gives "高速×2 · 不限×1".
        val n = segmentTypes.count { it == "national" }; if (n > 0) parts.add("地面×$n")
        val e = segmentTypes.count { it == "express" }; if (e > 0) parts.add("高速×$e")
        val a = segmentTypes.count { it == "any" }; if (a > 0) parts.add("不限×$a")
        // Empty segmentTypes yields an empty string.
        return parts.joinToString(" · ")
    }
}
