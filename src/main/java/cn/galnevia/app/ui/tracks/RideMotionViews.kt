/*
 * Builds a Compose card of estimated ride motion from a list of track points. RideMotionSection
 * turns the points into RideStats and a RideMotion, then stacks a headline of four number tiles, a
 * lean-versus-distance chart and a legend. RideLeanCurve draws grid lines, km ticks, a lean line
 * with a filled area that splits into segments, the two peak samples and event dots, all inside
 * one remembered draw lambda. Each tile and the chart merges its accessibility output into a
 * single spoken description, and the legend is hidden from accessibility. Event colours match
 * between EventGlyph and the chart markers: danger for braking, warn for acceleration.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.RideMotion
import cn.galnevia.app.data.RideMotionReplay
import cn.galnevia.app.data.RideStats
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.data.hasAnything
import cn.galnevia.app.ui.common.CapFontScale
import cn.galnevia.app.ui.common.FitText
import cn.galnevia.app.ui.common.WtCard
import cn.galnevia.app.ui.theme.AppColors

import kotlin.math.max

/**
 * 骑行动态卡片:标题、头条数字、倾角–里程曲线与图例;轨迹算不出任何动态数据时不显示。
 */
@Composable
fun RideMotionSection(points: List<TrackPoint>, gap: Dp = 12.dp) {
    // Stats are derived from the whole point list; when hasAnything is false the function returns
    // before emitting anything, so not even the leading gap spacer takes space.
    val stats = RideMotionReplay.stats(points)
    if (!stats.hasAnything) return
    val motion = RideMotion.of(stats)

    Column {
        Spacer(Modifier.size(gap))
        WtCard(Modifier.fillMaxWidth(), padding = 14.dp) {
            Text("骑行动态 · 估算", color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.size(12.dp))
            CapFontScale(1.3f) { RideMotionHeadline(stats, motion) }
            Spacer(Modifier.size(12.dp))
            // The raw points go to the curve only so event markers can be placed by distance; the
            // lean line itself comes from stats.curve.
            RideLeanCurve(stats, points, Modifier.fillMaxWidth().height(160.dp))
            Spacer(Modifier.size(12.dp))
            MotionLegend(stats)
        }
    }
}

/** 曲线图例,不参与无障碍播报。 */
@Composable
private fun MotionLegend(stats: RideStats) {
    CapFontScale(1.3f) {
        Row(
            modifier = Modifier.clearAndSetSemantics { },
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The glyph is a diagonal stroke from bottom-left to top-right, in brand colour at
            // 0.55 alpha.
            LegendItem("倾角(上右下左)") {
                Canvas(Modifier.size(9.dp, 12.dp)) {
                    drawLine(AppColors.brand.copy(alpha = 0.55f), Offset(0f, size.height), Offset(size.width, 0f),
                        strokeWidth = 1.6f.dp.toPx())
                }
            }
            // Event entries appear only when their count is positive, so a ride without events
            // shows only the lean entry.
            if (stats.hardAccel > 0) LegendItem("急加速") { EventGlyph(RideStats.Kind.ACCEL, size = 9.dp) }
            if (stats.hardBrake > 0) LegendItem("急减速") { EventGlyph(RideStats.Kind.BRAKE, size = 9.dp) }
        }
    }
}

@Composable
private fun LegendItem(text: String, icon: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        icon()
        Spacer(Modifier.size(5.dp))
        // 单行显示
        Text(text, color = AppColors.sub, fontSize = 11.sp, maxLines = 1)
    }
}

/**
 * 倾角–里程曲线:横轴=里程(相邻样点间距过大处断线),纵轴=倾角 °,带半透明填充;
 * 标出右/左峰值样点与急加速/急减速事件。轴标签的 fontScale 封顶 1.0,不随系统字体放大。
 *
 * 无障碍:画布内部标签不单独播报,改由 contentDescription 与带峰值、事件次数的
 * stateDescription 整体读出。
 */
@Composable
fun RideLeanCurve(stats: RideStats, points: List<TrackPoint>, modifier: Modifier) {
    // 事件在曲线上的里程位置
    val markers = remember(stats, points) { RideLeanCurveGeom.eventDistances(stats.events, points) }
    val motion = RideMotion.of(stats)
    // range is the half-span in degrees: the y axis runs from -range at the bottom to +range at
    // the top.
    val range = RideLeanCurveGeom.rangeDeg(stats)
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // 画布文字专用 fontScale = min(real, 1.0):曲线标签不随系统字体放大
    val canvasDensity = Density(density.density, minOf(density.fontScale, 1f))
    val lineC = AppColors.line
    val subC = AppColors.sub
    val inkC = AppColors.ink
    val brandC = AppColors.brand
    val bgC = AppColors.card
    val warnC = AppColors.warn
    val dangerC = AppColors.danger
    val axisStyle = TextStyle(color = subC, fontSize = 11.sp)
    // 右/左峰值数字标签
    val peakStyle = TextStyle(color = inkC, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    val stateDesc =
        if (stats.hasLean) "右最大 ${motion.rightDeg} 度,左最大 ${motion.leftDeg} 度;" +
            "急加速 ${stats.hardAccel} 次,急减速 ${stats.hardBrake} 次"
        else "暂无倾角;急加速 ${stats.hardAccel} 次,急减速 ${stats.hardBrake} 次"
    // Keyed on stateDesc, so the semantics lambda keeps its identity until the spoken text
    // changes.
    val semantics: SemanticsPropertyReceiver.() -> Unit = remember(stateDesc) {
        {
            contentDescription = "倾角曲线"
            stateDescription = stateDesc
        }
    }
    val draw: DrawScope.() -> Unit = remember(stats, markers, range, measurer, axisStyle, canvasDensity, peakStyle, motion) {
        {
            val leftPad = 46.dp.toPx()
            val rightPad = 10.dp.toPx()
            val topPad = 10.dp.toPx()
            val bottomPad = 22.dp.toPx()
            // maxD is the largest of the last curve distance, the farthest marker and 1.0. The 1.0
            // floor keeps cx from dividing by zero when the curve is empty and there are no
            // markers.
            val maxD = max(stats.curve.lastOrNull()?.distanceM ?: 0.0,
                max(markers.maxOfOrNull { it.second } ?: 0.0, 1.0))

            // Maps 0..maxD metres linearly onto leftPad..width-rightPad.
            fun cx(d: Double) = leftPad + (size.width - leftPad - rightPad) * (d / maxD).toFloat()
            // Clamps deg to ±range and maps +range to the top padding. For example, with range 40
            // a value of 20° sits a quarter of the plot height below the top, so right lean
            // (positive) plots upward.
            fun cy(deg: Double) =
                topPad + (size.height - topPad - bottomPad) * ((range - deg.coerceIn(-range, range)) / (2 * range)).toFloat()

            // 纵轴网格线与倾角标签
            RideLeanCurveGeom.gridDeg(range).forEach { deg ->
                drawLine(lineC, Offset(leftPad, cy(deg)), Offset(size.width - rightPad, cy(deg)), if (deg == 0.0) 1.4f.dp.toPx() else 1.dp.toPx())
                // Each label is right-aligned 6 dp left of the plot edge and centred vertically on
                // its grid line.
                val lbl = measurer.measure(RideLeanCurveGeom.degLabel(deg), axisStyle, density = canvasDensity)
                drawText(lbl, topLeft = Offset(leftPad - 6.dp.toPx() - lbl.size.width, cy(deg) - lbl.size.height / 2f))
            }
            // 横轴里程刻度:起点标签左对齐,其余居中
            val nice = RideLeanCurveGeom.niceStepKm(maxD / 1000.0)
            var k = 0
            // The 0.5 m slack lets a tick exactly at maxD survive rounding. For example, maxD 5000
            // with a step of 1 km draws ticks at 0, 1, …, 5 km.
            while (k * nice * 1000 <= maxD + 0.5) {
                val km = k * nice
                val lbl = measurer.measure(RideLeanCurveGeom.kmLabel(km), axisStyle, density = canvasDensity)
                val x = cx(km * 1000)
                // Labels sit on the canvas bottom edge. The 0 km label starts at the plot's left
                // edge instead of centring on it.
                drawText(lbl, topLeft = Offset(if (k == 0) x else x - lbl.size.width / 2f, size.height - lbl.size.height))
                k++
            }

            // 曲线与填充:相邻样点间距超过 150 m 处断开,另起一段
            val line = Path()
            val fill = Path()
            // null means no segment is open; the first sample always starts one.
            var fillStart: Offset? = null
            var fillLast = Offset.Zero
            var prevD = Double.NEGATIVE_INFINITY
            // Closes the open segment's fill by dropping from its last point to the zero line,
            // running back along zero to its start and closing. The fill therefore lies between
            // the curve and zero; nothing happens if no segment is open.
            fun closeFill() {
                val start = fillStart ?: return
                fill.lineTo(fillLast.x, cy(0.0))
                fill.lineTo(start.x, cy(0.0))
                fill.close()
            }
            stats.curve.forEach { p ->
                val off = Offset(cx(p.distanceM), cy(p.lambda ?: 0.0))
                // A distance jump above 150 m starts a new subpath for both line and fill. For
                // example, samples at 1000 m then 1200 m are not joined.
                if (fillStart == null || p.distanceM - prevD > 150.0) {
                    closeFill()
                    line.moveTo(off.x, off.y)
                    fill.moveTo(off.x, off.y)
                    fillStart = off
                } else {
                    line.lineTo(off.x, off.y)
                    fill.lineTo(off.x, off.y)
                }
                fillLast = off
                prevD = p.distanceM
            }
            // Closes the last segment, which the loop never closes itself.
            closeFill()
            // The fill is drawn before the stroke so the line stays on top.
            drawPath(fill, brandC.copy(alpha = 0.14f))
            drawPath(line, brandC, style = Stroke(width = 1.6f.dp.toPx(), join = androidx.compose.ui.graphics.StrokeJoin.Round))

            // 峰值样点:圆点 + 数字标签(靠近右缘时排到左侧,免掉出画布)
            fun drawPeak(p: RideStats.LeanSample, text: String) {
                // The peak is drawn as a card-coloured disc with a brand ring, so it reads as
                // hollow over the curve.
                val center = Offset(cx(p.distanceM), cy(p.lambda ?: 0.0))
                drawCircle(bgC, 3.5f.dp.toPx(), center)
                drawCircle(brandC, 3.5f.dp.toPx(), center, style = Stroke(2.dp.toPx()))
                val lbl = measurer.measure(text, peakStyle, density = canvasDensity)
                // Within 60 dp of the right edge, the label moves to the dot's left side so it is
                // not clipped.
                val nearRight = center.x > size.width - 60.dp.toPx()
                val tx = if (nearRight) center.x - 7.dp.toPx() - lbl.size.width else center.x + 7.dp.toPx()
                drawText(lbl, topLeft = Offset(tx, center.y - lbl.size.height / 2f))
            }
            // The right peak is the sample with the largest positive lambda; none is drawn if no
            // sample is positive. The label number comes from motion, not from the sample.
            stats.curve.filter { (it.lambda ?: 0.0) > 0.0 }.maxByOrNull { it.lambda!! }?.let {
                drawPeak(it, "右 ${motion.rightDeg}°")
            }
            // The left peak is the most negative sample, handled the same way.
            stats.curve.filter { (it.lambda ?: 0.0) < 0.0 }.minByOrNull { it.lambda!! }?.let {
                drawPeak(it, "左 ${motion.leftDeg}°")
            }

            // 事件标注:零线上的圆点,急减速用危险色,其余用告警色
            markers.forEach { (e, d) ->
                val pt = Offset(cx(d), cy(0.0))
                val c = if (e.kind == RideStats.Kind.BRAKE) dangerC else warnC
                drawCircle(c, 4.5f.dp.toPx(), pt)
                drawCircle(bgC, 4.5f.dp.toPx(), pt, style = Stroke(1.5f.dp.toPx()))
            }
        }
    }
    // clearAndSetSemantics replaces all canvas semantics with the remembered description and
    // state.
    Canvas(modifier = modifier.clearAndSetSemantics(semantics), onDraw = draw)
}

@Composable
private fun MotionTile(value: String, unit: String?, label: String, modifier: Modifier) {
    // 数字用等宽数字(tnum),单位以较小字号跟在后面
    val number = buildAnnotatedString {
        // The value uses the tnum font feature so digits keep equal widths.
        withStyle(SpanStyle(color = AppColors.ink, fontSize = 20.sp, fontWeight = FontWeight.Black, fontFeatureSettings = "tnum")) { append(value) }
        if (unit != null) withStyle(SpanStyle(color = AppColors.sub, fontSize = 12.sp)) { append(" $unit") }
    }
    // The description reads label, value, then unit, e.g. "右倾 32 °"; the unit part is dropped when
    // unit is null.
    val semantics: SemanticsPropertyReceiver.() -> Unit = remember(value, unit, label) {
        { contentDescription = "$label $value" + (unit?.let { " $it" } ?: "") }
    }
    // clearAndSetSemantics:把瓦片内的子节点收成一个,一次读完「标签 数值 单位」
    Column(modifier.clearAndSetSemantics(semantics)) {
        FitText(number, TextStyle(fontSize = 20.sp), color = AppColors.ink)
        FitText(label, TextStyle(fontSize = 12.sp), color = AppColors.sub)
    }
}

/** 头条数字:右倾 / 左倾峰值与急加速 / 急减速次数。 */
@Composable
private fun RideMotionHeadline(stats: RideStats, motion: RideMotion) = RideMotionRow(motion)

/** 骑行动态一行四格:右倾、左倾(无倾角读数时为 --)、急加速、急减速。 */
@Composable
fun RideMotionRow(motion: RideMotion) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Without lean data the tile shows "--", but the degree unit is still appended.
        MotionTile(if (motion.hasLean) motion.rightDeg.toString() else "--", "°", "右倾", Modifier.weight(1f))
        MotionTile(if (motion.hasLean) motion.leftDeg.toString() else "--", "°", "左倾", Modifier.weight(1f))
        // The event counts are always shown, including zero.
        MotionTile(motion.hardAccel.toString(), "次", "急加速", Modifier.weight(1f))
        MotionTile(motion.hardBrake.toString(), "次", "急减速", Modifier.weight(1f))
    }
}

/** 事件小标:急减速为红、急加速为橙的圆点(与曲线上的事件点同色)。 */
@Composable
fun EventGlyph(kind: RideStats.Kind, size: Dp) {
    // Uses the same colour rule as the chart's event dots.
    val c = if (kind == RideStats.Kind.BRAKE) AppColors.danger else AppColors.warn
    Canvas(Modifier.size(size)) {
        // A radius of half the smaller side fills the given square exactly.
        drawCircle(c, this.size.minDimension / 2f)
    }
}
