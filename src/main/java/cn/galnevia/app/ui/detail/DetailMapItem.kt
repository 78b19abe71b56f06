/*
 * Draws the route detail header by priority: the outline thumbnail when showsOutline is set, else
 * a preview map built from the leg labels, else a thumbnail of the sorted segments, else nothing.
 * The first matching branch wins, so a set showsOutline with a null outline draws nothing even
 * when legs exist.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.Endpoints
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.ui.components.RoutePathThumb
import cn.galnevia.app.ui.createroute.RoutePreviewMap

/**
 * 详情顶图:showsOutline 时绘制底图轮廓;有线路端点时画真址地图;否则按分段绘制缩略图。
 */
internal class DetailMapItem(
    private val detail: RouteDetail,
    private val detailLegs: List<Pair<String, Color>>,
    private val mapPoints: List<AiPlanPt>,
) {
    @Composable operator fun invoke(m: Modifier) = when {
        detail.showsOutline -> detail.outline?.let { RoutePathThumb(it, m, 16.dp, 3.5.dp) }
        detailLegs.isNotEmpty() -> {
            // 规划点不足 2 个时退化为线路首尾端点;首尾同点识别为闭环。
            val planLabel = detailLegs.joinToString(";") { it.first }
            // The parse is cached per joined label and reruns only when the leg labels change.
            val urlLocs = remember(planLabel) {
                Endpoints.parseLonLat(planLabel)
            }
            // userMoved gets the closed-loop result, or null when fewer than two locations parse.
            val urlClosed = if (urlLocs.size >= 2) Endpoints.isClosedLoop(urlLocs.first(), urlLocs.last(), urlLocs) else null
            RoutePreviewMap(
                planPoints = if (mapPoints.size >= 2) mapPoints else {
                    // Example: one map point and three parsed locations give a two-point plan from
                    // the first and last location, built lat then lon.
                    if (urlLocs.size >= 2) listOf(AiPlanPt(urlLocs.first().lat, urlLocs.first().lon), AiPlanPt(urlLocs.last().lat, urlLocs.last().lon))
                    else mapPoints
                },
                planLabel = planLabel,
                modifier = m.clip(RoundedCornerShape(16.dp)),
                userMoved = urlClosed,
                legs = detailLegs,
            )
        }
        detail.segments.isNotEmpty() -> RoutePathThumb(detail.segments.sortedWith(SegmentOrder), m, 16.dp, 3.5.dp)
        else -> Unit
    }
}
