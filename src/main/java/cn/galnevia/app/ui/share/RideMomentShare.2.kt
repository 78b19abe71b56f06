/*
 * Draws a ride share card from one RideCardData value. The card is a white rounded column with a
 * gradient brand band (with the kind badge and an optional shape note), then the title, date,
 * distance, a row of stats and a footer. A route thumbnail, an elevation block and a speed notice
 * appear only when the data has them. Data flows one way from d; shapeNote and cardStats decide
 * what the note and stat row show.
 */
package cn.galnevia.app.ui.share

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.ui.common.FitText
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.components.RoutePathThumb
import cn.galnevia.app.ui.theme.AppColors

/**
 * Styles are built once at top level, so recomposition reuses the same objects instead of copying
 * WtType styles on every pass.
 */
private val cardBrandStyle = WtType.headline.copy(fontWeight = FontWeight.Bold)
private val cardTitleStyle = WtType.title.copy(fontWeight = FontWeight.Bold)
private val cardKmStyle = WtType.rideDistance
/**
 * "tnum" asks for tabular figures, so every digit has the same width and stat values keep their
 * width as they change.
 */
private val cardStatValueStyle = WtType.body.copy(fontWeight = FontWeight.Bold, fontFeatureSettings = "tnum")
/**
 * The card asks for a fixed 340 dp width rather than filling its parent.
 */
private val CARD_WIDTH = 340.dp
@Composable
fun RideCard(d: RideCardData) {
    // Clip runs before background so the white fill follows the 20 dp rounded corners.
    Column(
        modifier = Modifier.width(CARD_WIDTH).clip(
            RoundedCornerShape(20.dp)).background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ① 品牌行(渐变标题带)
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(Brush.linearGradient(listOf(AppColors.brand, AppColors.brandDark)))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("野径 GalneVia", color = Color.White, style = cardBrandStyle)
                // The weighted spacer takes all leftover width, pushing the kind badge to the
                // right edge.
                Spacer(Modifier.weight(1f))
                Text(d.kind.badge, color = Color.White.copy(alpha = 0.9f), style = WtType.body)
            }
            // When shapeNote returns null, the whole icon-and-text row is left out rather than
            // shown empty.
            val s = shapeNote(d)
            if (s != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Info, contentDescription = null, modifier = Modifier.size(12.dp), tint = Color.White.copy(alpha = 0.9f))
                    Spacer(Modifier.size(5.dp))
                    Text(s, color = Color.White.copy(alpha = 0.9f), style = WtType.micro)
                }
            }
        }
        // ② 标题 / 日期 / 公里数(白体区)
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(d.title, color = AppColors.ink, style = cardTitleStyle, maxLines = 2)
            // 日期时间副标题
            Text(Fmt.dayTime(d.atMs), color = AppColors.sub, style = WtType.caption)
            Row {
                // Both texts align by baseline, so the large distance number and the small "km"
                // sit on one text line despite their different sizes.
                Text(Fmt.rideKmValue(d.distanceM), modifier = Modifier.alignByBaseline(), color = AppColors.brand, style = cardKmStyle, maxLines = 1)
                Spacer(Modifier.size(4.dp))
                Text("km", modifier = Modifier.alignByBaseline(), color = AppColors.sub, style = WtType.body)
            }
            // ③ 分隔统计行(bg 底 + line 分隔)
            Row(
                modifier = Modifier.fillMaxWidth().background(AppColors.bg, RoundedCornerShape(12.dp)).padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val stats = cardStats(d)
                // Each stat pair is destructured as label then value. A 1 dp divider goes before
                // every stat but the first, so three stats give two dividers. Each weighted column
                // takes an equal share of the width.
                stats.forEachIndexed { i, (lbl, v) ->
                    if (i > 0) Box(Modifier.width(1.dp).height(26.dp).background(AppColors.line))
                    Column(modifier = Modifier.weight(1f).padding(horizontal = 3.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // Values go through FitText with a 0.6 minimum scale instead of a plain
                        // Text.
                        FitText(v, cardStatValueStyle, AppColors.ink, minScale = 0.6f)
                        Spacer(Modifier.size(3.dp))
                        Text(lbl, color = AppColors.sub, style = WtType.micro, maxLines = 1)
                    }
                }
            }
            // ④ 轨迹形状(无轨迹时整块跳过)
            if (d.shape.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                    RoutePathThumb(
                        d.shape,
                        modifier = Modifier.fillMaxWidth().height(140.dp),
                        cornerRadius = 12.dp,
                        strokeWidth = 3.dp,
                        showStartMarker = d.startPin, showEndMarker = d.endPin,
                    )
                    // 跳变分段时只画最长一段,需在标注里写明
                    val caption = "轨迹形状" +
                        if (d.shapeSegments > 1) " · 定位跳变后只画连续最长的一段" else ""
                    Text(caption, color = AppColors.sub, style = WtType.micro)
                }
            }
            // ⑤ 高程剖面块(无数据整块跳过)
            d.elevationShown?.let { profile -> CardElevationBlock(profile) }
            // 速度提示:有最高时速才显示
            if (d.showSpeed) {
                Text("最高时速为设备定位读数 · 野径不鼓励超速行驶,请注意行车安全", color = AppColors.warnDeep, style = WtType.micro)
            }

            // ⑥ 页脚
            ShareCardFooter(d.kind.cta)
        }
    }
}
