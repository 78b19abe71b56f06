/*
 * Draws elevation profiles with Compose: ElevationChart is the shared Canvas renderer, and px/py
 * map distance and altitude samples into pixel coordinates. ElevationLiveBar passes it a 5 km
 * window that ends at the current distance, with a head dot. ElevationProfileView passes it the
 * whole ride, from 0 to the total distance. Both callers first widen the altitude bounds with
 * elevationYRange. ElevationCard builds an ElevationProfile off the main thread through
 * produceState and shows ElevationCardBody only after the result arrives.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.ElevationProfile
import cn.galnevia.app.data.ElevationStrip
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.theme.AppColors

import kotlin.math.abs
import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 直播面板区间海拔带高度(dp)。 */
val ELEVATION_BAR_HEIGHT = 44.dp

/**
 * 海拔走势图:各段 runs 画填充 + 描边,X 为距离 [startDist, endDist],Y 为海拔 [minAlt, maxAlt]。
 * showHead 时在最后一段的最后一点画当前点。
 */
@Composable
fun ElevationChart(
    runs: List<List<cn.galnevia.app.data.ElevSample>>,
    startDist: Double, endDist: Double,
    minAlt: Double, maxAlt: Double,
    showHead: Boolean,
    modifier: Modifier = Modifier,
    /** 最高 / 最低海拔各画一条虚线并标一个海拔小卡;null 不标 */
    altLabels: Pair<Double, Double>? = null,
) {
    // The measurer is remembered across recompositions, so the altitude labels are measured inside
    // the draw block without a new measurer each frame.
    val measurer = rememberTextMeasurer()
    val labelStyle = WtType.micro.copy(color = AppColors.sub)
    Canvas(modifier = modifier.clip(RectangleShape)) {
        val w = size.width; val h = size.height
        // 带当前点时右端让出 4dp
        val innerW = if (showHead) w - 4.dp.toPx() else w
        // 辅助线:最高/最低海拔各画一条水平虚线(灰)
        if (altLabels != null) {
            for (level in listOf(altLabels.first, altLabels.second)) {
                drawLine(
                    AppColors.sub.copy(alpha = 0.5f),
                    Offset(0f, py(h, minAlt, maxAlt, level)), Offset(w, py(h, minAlt, maxAlt, level)),
                    strokeWidth = 0.5.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx())),
                )
            }
        }
        // The gradient spans the full canvas height, not the curve's own top, so every run shares
        // one fade from 12% brand alpha at the top to transparent at the bottom.
        val fill = Brush.verticalGradient(
            listOf(AppColors.brand.copy(alpha = 0.12f), AppColors.brand.copy(alpha = 0f)),
            startY = 0f, endY = h
        )
        // Each run is its own path, so the gaps between runs stay unconnected; a run with fewer
        // than two samples has no segment and is skipped.
        runs.forEach { run ->
            if (run.size < 2) return@forEach
            val line = Path()
            line.moveTo(px(startDist, endDist, innerW, run[0].dist), py(h, minAlt, maxAlt, run[0].alt))
            for (i in 1 until run.size) line.lineTo(px(startDist, endDist, innerW, run[i].dist), py(h, minAlt, maxAlt, run[i].alt))
            // The area starts as a copy of the line, then drops to the bottom edge at the last x,
            // runs back to the first x and closes, giving the filled region under the curve.
            val area = Path(); area.addPath(line)
            area.lineTo(px(startDist, endDist, innerW, run.last().dist), h)
            area.lineTo(px(startDist, endDist, innerW, run.first().dist), h)
            area.close()
            drawPath(area, fill)
            // The stroke is drawn after the fill so that the line sits on top of its own shading.
            drawPath(line, AppColors.brand, style = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        // 最高/最低海拔小卡:落在各自 y,绘于走势之后
        if (altLabels != null) {
            // If runs are empty these are null, and the fallback to level below makes both
            // distances 0, which puts the label on the right.
            val firstAlt = runs.firstOrNull()?.firstOrNull()?.alt
            val lastAlt = runs.lastOrNull()?.lastOrNull()?.alt
            for ((i, level) in listOf(altLabels.first, altLabels.second).withIndex()) {
                // Fmt.reading can return null, and then an empty label is measured and drawn.
                val label = cn.galnevia.app.data.Fmt.reading(level) ?: ""
                val layout = measurer.measure(label, labelStyle)
                val tw = layout.size.width.toFloat(); val th = layout.size.height.toFloat()
                // 第一个小卡放在虚线上方、第二个放在下方;越出绘图区时翻到另一侧
                var ty = py(h, minAlt, maxAlt, level) - if (i == 0) th else 0f
                if (ty < 0f) ty = py(h, minAlt, maxAlt, level)
                if (ty + th > h) ty = py(h, minAlt, maxAlt, level) - th
                // 首尾端点中海拔更接近该值的一端留给走势线,小卡放到另一端
                val atLeft = abs((firstAlt ?: level) - level) > abs((lastAlt ?: level) - level)
                val tx = if (atLeft) 2.dp.toPx() else w - tw
                val padX = 3.dp.toPx()
                // The card-coloured box is padded 3dp sideways and 1dp vertically around the text,
                // covering the dashed line behind it.
                drawRoundRect(
                    AppColors.card,
                    topLeft = Offset(tx - padX, ty - 1.dp.toPx()),
                    size = Size(tw + padX * 2, th + 2.dp.toPx()),
                    cornerRadius = CornerRadius(4.dp.toPx()),
                )
                drawText(layout, topLeft = Offset(tx, ty))
            }
        }
        // The head dot is drawn last, so it stays visible above the curve and the labels.
        if (showHead) {
            runs.lastOrNull()?.lastOrNull()?.let { head ->
                drawCircle(AppColors.brand, radius = 3.dp.toPx(),
                    center = Offset(px(startDist, endDist, innerW, head.dist), py(h, minAlt, maxAlt, head.alt)))
            }
        }
    }
}

/**
 * Maps distance linearly onto [0, w]; for example, s = 1000, e = 6000, w = 500 and d = 3500 give
 * 250. The 1e-9 floor avoids division by zero when e equals s, and points outside the range fall
 * off-canvas, where the RectangleShape clip hides them.
 */
private fun px(s: Double, e: Double, w: Float, d: Double) = ((d - s) / kotlin.math.max(e - s, 1e-9) * w).toFloat()
/**
 * The value is inverted because canvas y grows downward: a = min maps to h and a = max maps to 0,
 * so with min 0, max 100 and h 50, a = 25 gives 37.5.
 */
private fun py(h: Float, min: Double, max: Double, a: Double) = (h - ((a - min) / kotlin.math.max(max - min, 1e-9) * h)).toFloat()

/** 带 20m 最小跨度 + 10% 上下边距的居中 Y 范围。 */
fun elevationYRange(min: Double, max: Double): Pair<Double, Double> {
    // A span below 20 m is widened around the midpoint, then 10% is added on each side; for
    // example, 100..105 gives span 20 and mid 102.5, so the result is 90.5..114.5.
    val span = kotlin.math.max(max - min, 20.0); val mid = (min + max) / 2
    return (mid - span / 2 - span * 0.1) to (mid + span / 2 + span * 0.1)
}

/**
 * 紧凑海拔带内容:近 5km 海拔走势。
 * weak=true 或 visibleRange 为 null -> "海拔信号弱" 占位;否则画走势图。
 */
@Composable
fun ElevationLiveBar(strip: ElevationStrip, modifier: Modifier = Modifier) {
    val range = strip.visibleRange
    val weak = strip.weak || range == null
    val shape = RoundedCornerShape(10.dp)
    // range is non-null here, because weak is false only when range is not null.
    val description = if (weak) "海拔信号弱"
    else "近 5 公里海拔," + "最高 ${Fmt.reading(range!!.second)} 米,最低 ${Fmt.reading(range.first)} 米"
    // clearAndSetSemantics replaces the chart's and text's semantics with one description for the
    // whole bar.
    Box(modifier = modifier.fillMaxWidth().height(ELEVATION_BAR_HEIGHT)
        .clip(shape).background(AppColors.bg)
        .clearAndSetSemantics { contentDescription = description },
        contentAlignment = Alignment.Center) {
        if (weak) {
            Text("海拔信号弱", color = AppColors.sub, style = WtType.micro)
        } else {
            val (minA, maxA) = elevationYRange(range!!.first, range.second)
            // 近 5km:[curDist-5000, curDist]
            ElevationChart(strip.runs, strip.curDist - 5000.0, strip.curDist, minA, maxA, showHead = true, modifier = Modifier.fillMaxSize())
            // "近 5 km" 标签只在字号缩放小于 1.5 时显示
            if (LocalDensity.current.fontScale < 1.5f) {
                Box(
                    modifier = Modifier.fillMaxSize().padding(start = 6.dp, top = 3.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        "近 5 km",
                        style = WtType.micro,
                        color = AppColors.sub,
                        modifier = Modifier
                            .background(AppColors.bg.copy(alpha = 0.85f), CircleShape)
                            .padding(horizontal = 5.dp),
                    )
                }
            }
        }
    }
}

/**
 * 静态整程海拔走势:填充 + 描边,无当前点,X 轴全程 0→总距(米)。
 * showAltLabels 时最高/最低各标一条虚线和一个海拔小卡。
 */
@Composable
fun ElevationProfileView(
    profile: ElevationProfile,
    modifier: Modifier = Modifier,
    height: Dp = 110.dp,
    showAltLabels: Boolean = true,
) {
    // endDist is at least 1.0, so a zero-length ride still gets a non-degenerate X range.
    val (minA, maxA) = elevationYRange(profile.minM, profile.maxM)
    ElevationChart(
        runs = profile.runs, startDist = 0.0, endDist = max(profile.totalM, 1.0),
        minAlt = minA, maxAlt = maxA, showHead = false,
        modifier = modifier.fillMaxWidth().height(height),
        altLabels = if (showAltLabels) profile.maxM to profile.minM else null,
    )
}

/**
 * 骑行记录的"海拔"卡。
 * list: 轨迹点;为 null 或空时不显示本卡。climbM: 累计爬升(米),由调用方传入。
 * ElevationProfile.build(List<TrackPoint>) 在后台线程计算。
 */
@Composable
fun ElevationCard(list: List<TrackPoint>?, climbM: Int, gap: Dp = 12.dp) {
    // Keyed on the list, so the profile is rebuilt whenever a different list replaces it.
    // build runs off the main thread.
    val profile by produceState<ElevationProfile?>(null, list) {
        // A null or empty list leaves the value null, which hides the card; otherwise build runs
        // on Dispatchers.Default and is restarted whenever list changes.
        value = if (list.isNullOrEmpty()) null else withContext(Dispatchers.Default) {
            ElevationProfile.build(list)
        }
    }
    // Nothing is emitted until the profile exists, including the leading spacer.
    val value = profile ?: return
    Column { Spacer(Modifier.size(gap)); ElevationCardBody(value, climbM) }
}

/**
 * 海拔卡体:标题、爬升/最高/最低摘要、整程走势及 0 / 全程距离刻度;
 * 合并子树语义并给出整卡描述。
 */
@Composable
fun ElevationCardBody(profile: ElevationProfile, climbM: Int) {
        // The same stats string is shown on screen and reused in the card's spoken description.
        val stats = "爬升 $climbM m · 最高 ${Fmt.reading(profile.maxM)} m · 最低 ${Fmt.reading(profile.minM)} m"
        val total = Fmt.rideKm(profile.totalM.toInt())
        // mergeDescendants lets accessibility services treat the title, stats, chart and scale as
        // one node with this description.
        WtCard(modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
            contentDescription = "海拔剖面,$stats,全程 $total"
        }, padding = 14.dp) {
            Text("海拔", color = AppColors.ink,
                style = WtType.body.copy(fontWeight = FontWeight.SemiBold))
            Spacer(Modifier.size(8.dp))
            Text(stats, color = AppColors.sub,
                style = WtType.caption.copy(fontFeatureSettings = "tnum"))
            Spacer(Modifier.size(8.dp))
            ElevationProfileView(profile)
            Spacer(Modifier.size(8.dp))
            // The scale labels match ElevationProfileView's X range, with 0 at the left edge and
            // the total distance at the right.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("0", color = AppColors.sub, style = WtType.micro)
                Text(total, color = AppColors.sub, style = WtType.micro)
            }
        }
}
