/*
 * Draws a small route thumbnail by parsing "lon,lat;lon,lat" strings into points, projecting them
 * into a padded canvas and stroking them, with markers at the start and end. The three public
 * overloads turn their input into color-to-points pairs and pass them to RoutePathThumbCore. Only
 * point lists with at least two points reach the core. The core works out one bounding box and
 * projection from all points together. When there is nothing to draw, or the box is too small, it
 * shows the gradient background with a map icon instead.
 */
package cn.galnevia.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.Endpoints
import cn.galnevia.app.data.RouteOutline
import cn.galnevia.app.data.RouteSegment
import cn.galnevia.app.ui.theme.AppColors
import cn.galnevia.app.ui.theme.color
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

// "经度,纬度;经度,纬度;..."，格式不对的点直接丢弃
private fun parsePolyline(polyline: String): List<Endpoints.Pt> =
    polyline.split(";").mapNotNull {
        // Any entry without exactly two numeric fields is dropped, so "1,2,3" and a blank entry
        // both give null. An empty polyline therefore gives an empty list. Note that Pt takes
        // latitude first.
        val f = it.split(",")
        val lon = f.getOrNull(0)?.toDoubleOrNull()
        val lat = f.getOrNull(1)?.toDoubleOrNull()
        if (f.size == 2 && lon != null && lat != null) Endpoints.Pt(lat, lon) else null
    }

// equirectangular 等距圆柱：经度按 cos(平均纬度) 横向压缩，路线比例不失真
private fun cosScale(points: List<Endpoints.Pt>): Double {
    // Uses the middle of the latitude range, not the mean of the points. At 60° the cosine is 0.5,
    // so one degree of longitude counts as half a degree. The 0.1 floor stops the scale collapsing
    // near the poles.
    val midLat = (points.minOf { it.lat } + points.maxOf { it.lat }) / 2.0
    return max(0.1, cos(midLat * PI / 180.0))
}

/** 归一化 bbox 最大跨度（度）低于此值 = 路线太短，缩不出形状，改画兜底底图。 */
private const val THUMB_MIN_SPAN_DEG = 1e-7

/**
 * Calls minOf and maxOf, which throw on an empty list, so callers must check for emptiness first
 * (the core does this). Because longitude is scaled here exactly as in the projection, a span of
 * zero on both axes always takes the fallback.
 */
private fun spanBelowThreshold(points: List<Endpoints.Pt>): Boolean {
    val scale = cosScale(points)
    val spanX = (points.maxOf { it.lon } - points.minOf { it.lon }) * scale
    val spanY = points.maxOf { it.lat } - points.minOf { it.lat }
    return max(spanX, spanY) < THUMB_MIN_SPAN_DEG
}

/**
 * 路线缩略图：按路况逐段着色绘制，少于 2 个点的片段不画。
 * 没有可画的点、或路线太短缩不出形状（归一化 bbox 跨度 < [THUMB_MIN_SPAN_DEG]）时
 * 显示渐变底 + 地图图标。
 */
@Composable
fun RoutePathThumb(
    segments: List<RouteSegment>,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 14.dp,
    strokeWidth: Dp = 3.dp
) {
    // 逐段按路况着色绘制
    val colored = segments.map { it.roadClass.color() to parsePolyline(it.polyline) }
        .filter { it.second.size >= 2 }
    // Passes null for closedLoop, so with both markers shown, loop detection comes from the
    // endpoint geometry.
    RoutePathThumbCore(colored, modifier, cornerRadius, strokeWidth, null, true, true)
}

/**
 * 单色路线缩略图：[polyline] 少于 2 个点时显示兜底底图。
 * [closedLoop] 为 null 时按端点几何判定是否闭环；起终点标记可分别关闭。
 */
@Composable
fun RoutePathThumb(
    polyline: String,
    modifier: Modifier = Modifier,
    color: Color = AppColors.brand,
    cornerRadius: Dp = 14.dp,
    strokeWidth: Dp = 3.dp,
    closedLoop: Boolean? = null,
    showStartMarker: Boolean = true,
    showEndMarker: Boolean = true
) {
    // A single point or a string that does not parse becomes an empty list, which makes the core
    // draw the fallback.
    val colored = parsePolyline(polyline)
        .takeIf { it.size >= 2 }
        ?.let { listOf(color to it) } ?: emptyList()
    RoutePathThumbCore(colored, modifier, cornerRadius, strokeWidth, closedLoop, showStartMarker, showEndMarker)
}

/** 按 [RouteOutline] 的缩略 polyline 与闭环标记绘制缩略图。 */
@Composable
fun RoutePathThumb(
    outline: RouteOutline,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 14.dp,
    strokeWidth: Dp = 3.dp
) {
    // The outline's closedLoop flag takes priority over the geometric check.
    RoutePathThumb(
        polyline = outline.thumbPolyline, modifier = modifier,
        cornerRadius = cornerRadius, strokeWidth = strokeWidth,
        closedLoop = outline.closedLoop
    )
}

@Composable
private fun RoutePathThumbCore(
    colored: List<Pair<Color, List<Endpoints.Pt>>>,
    modifier: Modifier,
    cornerRadius: Dp,
    strokeWidth: Dp,
    closedLoop: Boolean?,
    showStartMarker: Boolean,
    showEndMarker: Boolean
) {
    Box(
        modifier.clip(RoundedCornerShape(cornerRadius))
            .background(Brush.linearGradient(listOf(AppColors.thumbGradientStart, AppColors.thumbGradientEnd))),
        contentAlignment = Alignment.Center
    ) {
        // All segments share one bounding box, so their relative positions stay the same.
        val all = colored.flatMap { it.second }
        if (all.isEmpty() || spanBelowThreshold(all)) {
            // 没有点或太短缩不出形状：渐变底 + 地图图标兜底
            Icon(
                Icons.Outlined.Map, null, Modifier.size(28.dp),
                tint = AppColors.sub.copy(alpha = 0.45f)
            )
        } else {
            val scale = cosScale(all)
            val minLon = all.minOf { it.lon * scale }
            val lonSpan = all.maxOf { it.lon * scale } - minLon
            val minLat = all.minOf { it.lat }
            val maxLat = all.maxOf { it.lat }
            val latSpan = maxLat - minLat

            // 仅在起终点标记都显示时判定闭环：优先取入参，否则按端点几何判定；
            // 闭环时起终点合并成一颗叠环标记
            val isClosed = remember(all, closedLoop, showStartMarker, showEndMarker) {
                if (showStartMarker && showEndMarker)
                    // colored cannot be empty here because all is non-empty. The check uses the
                    // first point of the first segment and the last point of the last segment.
                    closedLoop ?: Endpoints.isClosedLoop(colored.first().second.first(), colored.last().second.last(), all)
                else false
            }

            Canvas(Modifier.fillMaxSize()) {
                val strokePx = strokeWidth.toPx()
                // 内边距随尺寸自适应，限定在 8dp～18dp 之间
                val pad = min(18.dp.toPx(), max(8.dp.toPx(), min(size.width, size.height) * 0.09f))
                val maxMarkerR = 6.dp.toPx()   // 起终点标记半径上限
                val markerR = max(3.dp.toPx(), min(min(size.width, size.height) * 0.03f, maxMarkerR))
                val availW = size.width - pad * 2
                val availH = size.height - pad * 2
                // A zero span on one axis gives MAX_VALUE, so the other axis sets the scale. For
                // example, with availW = availH = 82, lonSpan 0.02 and latSpan 0.01, the scale is
                // min(4100, 8200) = 4100.
                val pxPerDeg = min(if (lonSpan > 0) availW / lonSpan else Double.MAX_VALUE,
                    if (latSpan > 0) availH / latSpan else Double.MAX_VALUE)
                val offX = pad + (availW - lonSpan * pxPerDeg) / 2.0
                // This centers the shorter axis. In the example, offY = pad + (82 − 41) / 2.
                val offY = pad + (availH - latSpan * pxPerDeg) / 2.0

                // Y is flipped so that maxLat maps to the top edge (offY).
                fun project(p: Endpoints.Pt): Offset = Offset(
                    (offX + (p.lon * scale - minLon) * pxPerDeg).toFloat(),
                    (offY + (maxLat - p.lat) * pxPerDeg).toFloat()
                )

                colored.forEach { (color, points) ->
                    val path = Path()
                    points.forEachIndexed { i, p ->
                        val o = project(p)
                        // Each segment gets its own Path, so any gap between one segment's end and
                        // the next segment's start is not bridged.
                        if (i == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y)
                    }
                    drawPath(path, color, style = Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round))
                }

                val first = project(colored.first().second.first())
                val last = project(colored.last().second.last())
                // At density 1 with markerR 3px, the halo is 3 × 0.35 + 1 = 2.05px around the
                // marker.
                val whiteHalo = markerR * 0.35f + 1.dp.toPx()
                if (isClosed) {
                    // 闭环：底环 + 外环 + 内芯，合并画在起点位置
                    val greenR = markerR + strokePx * 2f / 3f
                    // With a 3px stroke, greenR = 3 + 2 = 5, so the card-colored ring has radius
                    // 7.05. It is drawn first and the smaller circles are drawn over it.
                    drawCircle(AppColors.card, greenR + whiteHalo, first)
                    drawCircle(AppColors.pointEnd, greenR, first)
                    drawCircle(AppColors.brand, markerR, first)
                } else {
                    // 起点 / 终点标记可单独关闭；先画起点，终点后画覆盖其上，终点另加描边
                    buildList {
                        if (showStartMarker) add(Triple(first, AppColors.brand, false))
                        // Adding the end marker after the start marker means it is drawn on top
                        // when the two overlap.
                        if (showEndMarker) add(Triple(last, AppColors.pointEnd, true))
                    }.forEach { (pos, color, gray) ->
                        drawCircle(AppColors.card, markerR + whiteHalo, pos)
                        drawCircle(color, markerR, pos)
                        // The ring's radius is inset by half its 1dp width, so its outer edge
                        // matches the edge of the filled marker.
                        if (gray) drawCircle(AppColors.pointEndEdge, markerR - 1.dp.toPx() / 2f, pos, style = Stroke(width = 1.dp.toPx()))
                    }
                }
            }
        }
    }
}
