/*
 * Turns the Baidu map's current zoom into a scale bar. metersPerDpOf measures how many meters one
 * dp covers at the map center, and MapScaleBar takes that value to draw a rounded card with a
 * distance label above a bracket-shaped line whose width comes from MapScale.nice.
 * rememberMapScaleBlockDp adds up the same padding, gap, bar height and label style to give the
 * card's height in dp, so other controls can be spaced around it. A result of 0.0 from the
 * measurement means no scale bar is drawn.
 */
package cn.galnevia.app.ui.map

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.MapScale
import cn.galnevia.app.ui.theme.AppColors
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.utils.DistanceUtil
import com.baidu.mapapi.model.LatLng
import kotlin.math.hypot

/** 计算地图上的 1 dp 对应多少米（沿经度方向量测量）。 */
fun metersPerDpOf(map: BaiduMap, density: Float): Double {
    // Each missing piece of map state returns 0.0, as does the too-short screen span below, and
    // MapScaleBar treats that as nothing to draw.
    val ms = map.mapStatus ?: return 0.0
    val target = ms.target ?: return 0.0
    val proj = map.projection ?: return 0.0
    // The sample point is DELTA_LON degrees east of the center, at the same latitude.
    val p2 = LatLng(target.latitude, target.longitude + DELTA_LON)
    val pt1 = proj.toScreenLocation(target) ?: return 0.0
    val pt2 = proj.toScreenLocation(p2) ?: return 0.0
    // hypot takes the straight screen distance, so if the east offset also moves vertically on
    // screen, its full length is still measured.
    val dxPx = hypot((pt2.x - pt1.x).toDouble(), (pt2.y - pt1.y).toDouble())
    // At one pixel or less the division would be unreliable or by zero, so this also returns the
    // 0.0 marker.
    if (dxPx <= 1.0) return 0.0
    val meters = DistanceUtil.getDistance(target, p2)
    // Meters per pixel times pixels per dp gives meters per dp; for example, 1500 m over 200 px at
    // density 2 is 7.5 m/px, which is 15 m per dp.
    return meters / dxPx * density
}

/**
 * 地图比例尺（左下角点缀）：
 *  - 上方：数字标签 "100米 / 2公里"，正常深色小字；
 *  - 下方：S 形图标（左开口、底边、右端上翘，三面折线）。
 *
 * 通过 `LocalTextStyle` 强制覆盖继承的字号/字体，防止被父组件 fontSize 影响。
 */
@Composable
fun MapScaleBar(metersPerDp: Double, modifier: Modifier = Modifier) {
    // Zero or negative is the marker from metersPerDpOf, so nothing is emitted.
    if (metersPerDp <= 0.0) return
    MapOverlayFixedType {
        MapScaleBarBody(metersPerDp = metersPerDp, modifier = modifier)
    }
}

@Composable
private fun MapScaleBarBody(metersPerDp: Double, modifier: Modifier) {
    // The label and the Canvas width both read this one result, distM and widthDp, so the text
    // matches the drawn length.
    val nice = MapScale.nice(metersPerDp)
    val pick = nice
    Column(
        modifier = modifier
            .background(
                color = AppColors.card.copy(alpha = 0.82f),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(6.dp)
            )
            .padding(horizontal = BLOCK_PAD_H, vertical = BLOCK_PAD_V),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(LABEL_GAP)
    ) {
        // 只显示一个距离数字标签（如 "100米"），放在 S 形上方。
        val label = MapScale.label(pick.distM)
        // Merging LABEL_STYLE onto the inherited style makes its font size, weight, color and line
        // height override a parent's; rememberMapScaleBlockDp merges the same way so its height
        // matches.
        Text(
            text = label,
            style = LocalTextStyle.current.merge(LABEL_STYLE)
        )
        // S 形 —— 绘制三段折线（左上 → 左下 → 右下 → 右上）
        Canvas(
            modifier = Modifier
                .width(pick.widthDp.dp)
                .height(BAR_H)
        ) {
            // size is in pixels, so the path spans the whole Canvas of widthDp by BAR_H.
            val w = size.width
            val h = size.height
            val path = Path().apply {
                // 起点：左上角
                moveTo(0f, 0f)
                // 内拐点：左下角（竖边）
                lineTo(0f, h)
                // 底边：右下角
                lineTo(w, h)
                // 内拐点：右上角（外侧）
                lineTo(w, 0f)
            }
            // The 1.5 dp stroke width is converted to pixels for the current density.
            val sz = 1.5f.dp.toPx()
            drawPath(
                path = path,
                color = AppColors.ink.copy(alpha = 0.85f),
                style = Stroke(width = sz)
            )
        }
    }
}

/** 比例尺底色块所占的视觉高度（dp），用作底部控件间距。
 *  动态量测文字行高（按字号缩放），避免硬编码 dp 在大字号下与底部堆叠区重叠。
 */
@Composable
fun rememberMapScaleBlockDp(): Float {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val textStyle = LocalTextStyle.current.merge(LABEL_STYLE)
    // The result is keyed on density and the merged style, so the text is measured again only when
    // one of these changes.
    return remember(density.density, textStyle) {
        // The text is measured at font scale 1f, then the pixel height is divided by density to
        // get dp.
        val labelH = textMeasurer
            .measure(text = "100米", style = textStyle, density = Density(density.density, 1f))
            .size.height / density.density
        // The fixed parts are 4 dp top and 4 dp bottom padding, a 1 dp gap and a 6 dp bar, so 15
        // dp is added to the label height.
        val pad = BLOCK_PAD_V.value * 2 + LABEL_GAP.value + BAR_H.value
        labelH + pad
    }
}

/**
 * Degrees of longitude between the center and the sample point in metersPerDpOf.
 */
private const val DELTA_LON = 0.02
private val BAR_H = 6.dp                  // S 形高度
private val BLOCK_PAD_H = 7.dp
private val BLOCK_PAD_V = 4.dp
private val LABEL_GAP = 1.dp              // 标签与 S 形图标的间隙

/**
 * With Trim.None the label keeps this full line height, which the block height measurement
 * includes.
 */
private val LABEL_LINE_H = 13.sp          // 11sp 字号下的固定行高

private val LABEL_STYLE = TextStyle(
    color = AppColors.ink,
    fontSize = 11.sp,
    fontWeight = FontWeight.SemiBold,
    lineHeight = LABEL_LINE_H,
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None
    )
)
