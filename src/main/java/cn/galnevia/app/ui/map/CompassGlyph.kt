/*
 * Draws a compass glyph on a Canvas whose side sets a 24-unit design grid, either as a ring with a
 * rotating needle or as a fixed north mark with the character 北, and crossfades when the kind
 * changes. The angle arrives as a lambda that is read only inside the draw block, so a new angle
 * triggers a redraw rather than recomposition. unit() and tri() turn grid coordinates into pixels
 * for both drawing routines. The rest of the file is a visual check page, a dashed-outline
 * modifier for the glyph box and a 24-unit reference grid.
 */
package cn.galnevia.app.ui.map

import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.ui.common.CapFontScale
import cn.galnevia.app.ui.theme.AppColors

/**
 * measure() reads only the range 0 to 1, so this string must stay a single UTF-16 character.
 */
private const val NORTH = "北"

/**
 * 指北针符号。[kind] 切换时以 180ms 淡入淡出;[rotation] 只在绘制阶段读取;[box] = 绘制方格边长。
 * 各元按 24 单位设计网格构造:
 * - **Needle**:外圈固定,北镞(红)与南镞绕圆心旋转。
 * - **North**:顶部红色三角 + 实心「北」字。
 */
@Composable
fun CompassGlyph(
    kind: CompassKind,
    rotation: () -> Float,
    modifier: Modifier = Modifier,
    box: Dp = CompassGlyphSpec.BOX,
) {
    // 绘制「北」字用的画笔,记忆后跨帧复用
    val northPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD } }
    // 两态切换时淡入淡出
    Crossfade(
        targetState = kind,
        modifier = modifier,
        animationSpec = tween(durationMillis = CompassGlyphSpec.CROSSFADE_MS),
        label = "compassGlyph",
    ) { k ->
        // 角度在绘制时才读取,角度变化只触发重绘
        val onDraw: DrawScope.() -> Unit = remember(k, rotation, northPaint) {
            {
                // k is the state passed to this crossfade child, not kind, so during a fade the
                // outgoing and incoming glyphs each draw their own form.
                when (k) {
                    CompassKind.Needle -> drawNeedle(rotation())
                    CompassKind.North -> drawNorth(northPaint)
                }
            }
        }
        // unit() takes its value from this width, so the drawing scales with box; for example, a
        // 72dp box gives 3dp per unit.
        Canvas(modifier = Modifier.size(box), onDraw = onDraw)
    }
}

/** 固定角度版:把 [rotation] 包成记忆的读取函数后交给上面的重载。 */
@Composable
fun CompassGlyph(
    kind: CompassKind,
    rotation: Float = 0f,
    modifier: Modifier = Modifier,
    box: Dp = CompassGlyphSpec.BOX,
) {
    // Keying on rotation keeps the same lambda while the angle is unchanged, so the remembered
    // onDraw in the main overload is kept; a new angle gives a new lambda and rebuilds it.
    CompassGlyph(kind, remember<() -> Float>(rotation) { { rotation } }, modifier, box)
}

/** 1 个设计单位对应的像素数:方格宽度 / 24。 */
private fun DrawScope.unit(): Float = size.width / 24f

/** 按 24 单位网格坐标建一个闭合三角形。 */
private fun DrawScope.tri(ax: Float, ay: Float, bx: Float, by: Float, cx: Float, cy: Float): Path {
    // Each grid point is multiplied by u; in a 24dp box, (12, 3) maps to (12dp, 3dp).
    val u = unit()
    return Path().apply {
        moveTo(ax * u, ay * u)
        lineTo(bx * u, by * u)
        lineTo(cx * u, cy * u)
        close()
    }
}

/** 外圈固定,北镞(红)与南镞绕圆心旋转 [rotation] 度,中心盖一个小圆点。 */
private fun DrawScope.drawNeedle(rotation: Float) {
    val u = unit()
    // Ring radius 10.25 plus half of the 1.5 stroke gives 11 units, which stays inside the 12-unit
    // half width.
    val c = Offset(12f * u, 12f * u)
    // 外圈:墨色 0.45 透明度描边
    drawCircle(color = AppColors.ink.copy(alpha = 0.45f), radius = 10.25f * u, center = c,
        style = Stroke(width = 1.5f * u))
    // 经 DrawContext 变换绕圆心 c 旋转,finally 中恢复画布与尺寸
    val dc = drawContext
    val saved = dc.size
    // The finally block undoes this save and puts the size back even if a draw call throws.
    dc.canvas.save()
    try {
        // Compose rotates clockwise for positive degrees around c, so the needle turns but the
        // ring drawn earlier does not.
        dc.transform.rotate(rotation, c)
        // Both triangles share the base from 9.4 to 14.6 at y = 12, with tips at y = 3 and y = 21,
        // so together they form a diamond split at the centre.
        drawPath(tri(12f, 3f, 14.6f, 12f, 9.4f, 12f), AppColors.compassNorth)
        drawPath(tri(12f, 21f, 14.6f, 12f, 9.4f, 12f), AppColors.sub)
        // The dot is drawn last so that it covers the joint where the two bases meet.
        drawCircle(AppColors.card, 1.3f * u, c)
    } finally {
        dc.canvas.restore()  // 先退变换
        dc.size = saved      // 再还原 size
    }
}

/** 顶部红色三角 + 居中的实心「北」字。 */
private fun DrawScope.drawNorth(paint: Paint) {
    val u = unit()
    // The apex is at (12, 2) and the base lies at y = 7, above the area where the character is
    // centred.
    drawPath(tri(12f, 2f, 15.2f, 7f, 8.8f, 7f), AppColors.compassNorth)
    paint.color = AppColors.ink.toArgb()
    // 先按 13 单位字号量出「北」的轮廓,再等比缩放到轮廓高 11.1 单位
    val box = RectF()
    fun measure(textSize: Float) {
        paint.textSize = textSize
        val path = android.graphics.Path()
        paint.getTextPath(NORTH, 0, 1, 0f, 0f, path)
        path.computeBounds(box, true)
    }
    val base = CompassGlyphSpec.NORTH_FONT * u
    measure(base)
    // Outline height grows linearly with text size, so scaling by target/measured hits the target;
    // for example, 10px measured against a 12px target gives 1.2 × base. A zero height skips the
    // rescale to avoid dividing by zero, and the base-size bounds are then used for centring.
    if (box.height() > 0f) measure(base * (CompassGlyphSpec.NORTH_INK_H * u / box.height()))
    // 轮廓中心对齐到 (12, 16.4) 单位
    drawContext.canvas.nativeCanvas.drawText(NORTH, CompassGlyphSpec.NORTH_INK_CX * u - box.centerX(), CompassGlyphSpec.NORTH_INK_CY * u - box.centerY(), paint)
}

/**
 * 指北针符号的目视检查页:三种尺寸 × 三个针角度 + 北,各带小字说明;另有两处实际用法。
 */
@Composable
fun CompassGlyphHarness() {
    // Negative angles turn the needle counter-clockwise, so these three show upright, slight and
    // steep tilts.
    val angles = listOf(0f, -30f, -135f)
    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(AppColors.thumbGradientStart, AppColors.thumbGradientEnd)))
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        CapFontScale(1.3f) {
            Text("CompassGlyph", color = AppColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }

        Section("键内 1×(46dp 圆键,MapRoundButton)")
        GlyphRow(angles) { kind, a ->
            MapRoundButton(desc = "", onClick = {}) { CompassGlyph(kind, a) }
        }

        Section("裸字形 1×(24 盒,虚线 = 盒边)")
        GlyphRow(angles) { kind, a -> CompassGlyph(kind, a, Modifier.dashedGlyphBox()) }

        Section("3× 放大(1 格 = 1 单位)")
        // A 72dp box is three times the default 24dp, so each dashed square edge marks 24 units at
        // 3dp each.
        GlyphRow(angles, spacing = 8.dp) { kind, a -> CompassGlyph(kind, a, Modifier.dashedGlyphBox(), box = 72.dp) }

        Section("录制页右下:指北小标(地图转 30°;方向键本身见 locateglyph 画廊)")
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            RideCompassBadge(30f)
        }

        Section("首页右列最上:回到正北(转过 30° 时)")
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            MapRoundButton(
                desc = "回到正北",
                onClickLabel = "地图转正、取消俯视",
                onClick = {},
            ) { CompassGlyph(CompassKind.North) }
        }
        // The bottom spacer leaves room below the last row when the page is scrolled to its end.
        Spacer(Modifier.size(24.dp))
    }
}

@Composable
private fun Section(title: String) {
    CapFontScale(1.3f) { // 系统字号放大封顶 1.3 倍
        Text(title, color = AppColors.sub, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun GlyphRow(degrees: List<Float>, spacing: Dp = 14.dp, cell: @Composable (CompassKind, Float) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.Bottom) {
        // The caption truncates with toInt, so -135f reads as "针 -135°".
        degrees.forEach { d -> Labeled("针 ${d.toInt()}°") { cell(CompassKind.Needle, d) } }
        // The North cell gets 0f, which drawNorth never reads.
        Labeled("北") { cell(CompassKind.North, 0f) }
    }
}

@Composable
private fun Labeled(caption: String, content: @Composable () -> Unit) {
    // The minimum width keeps columns evenly spaced when a caption is narrower than its
    // neighbours.
    Column(Modifier.widthIn(min = 52.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        content()
        CapFontScale(1.3f) { // 同 Section:10sp 标签的系统字号放大封顶
            Text(caption, color = AppColors.sub, fontSize = 10.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/** 0.5dp 灰色虚线描出的方框,标出符号绘制盒的边界。 */
fun Modifier.dashedGlyphBox(): Modifier = drawBehind {
    // Without an explicit size the rect covers the whole element, and the stroke is centred on
    // that edge, so half of it falls outside the box.
    drawRect(
        color = AppColors.sub.copy(alpha = 0.5f),
        style = Stroke(
            width = 0.5.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 2.dp.toPx())),
        ),
    )
}

/** 24 单位坐标纸:卡片底色上每单位一条细线,每 6 单位一条加粗线。 */
@Composable
fun GlyphUnitGrid(modifier: Modifier) {
    val draw: DrawScope.() -> Unit = remember {
        {
            // The unit comes from width only, so in a non-square area the horizontal lines keep
            // width-based spacing while the vertical lines run the full height.
            val u = size.width / 24f
            // 25 条线围出 24 个单位格;0/6/12/18/24 处加粗
            for (i in 0..24) {
                val p = i * u
                val isMajor = i % 6 == 0
                val color = if (isMajor) AppColors.sub.copy(alpha = 0.35f) else AppColors.line
                val w = (if (isMajor) 0.6f else 0.4f).dp.toPx()
                drawLine(color, Offset(p, 0f), Offset(p, size.height), strokeWidth = w) // 竖
                drawLine(color, Offset(0f, p), Offset(size.width, p), strokeWidth = w)  // 横
            }
        }
    }
    Canvas(modifier = modifier.background(AppColors.card), onDraw = draw)
}
