/*
 * Renders a footprint share sheet in Compose: a fixed-width card with the user's province and city
 * counts, route count and visited-province chips, then the share actions. FootprintShareContent
 * records the card's drawing into a graphics layer whenever the card draws. It then gives
 * ShareActions a suspend lambda that turns that layer into a bitmap, so the exported image matches
 * what was last shown. The card shortens province names and caps the chip list before laying the
 * chips out in rows of four. A harness composable renders the sheet with sample data.
 */
package cn.galnevia.app.ui.share

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Footprint
import cn.galnevia.app.ui.theme.AppColors

/**
 * Footprint share content: the footprint card (recorded into a graphics layer so it
 * can be exported as a bitmap) followed by the share actions.
 */
@Composable
fun FootprintShareContent(
    footprint: Footprint,
    nickname: String,
    wechatInstalled: Boolean = WeChatShare.isInstalled(),
    onComplete: (() -> Unit)? = null,
) {
    // Remembered so the layer filled by the draw modifier below and the layer read by the bitmap
    // lambda stay the same object across recompositions.
    val graphicsLayer = rememberGraphicsLayer()
    val density = LocalDensity.current.density
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier.drawWithContent {
                // Recording sends the card's drawing into the layer rather than the screen canvas,
                // so the next line must draw the layer back; without it the card would be captured
                // but invisible.
                graphicsLayer.record { this@drawWithContent.drawContent() }
                drawLayer(graphicsLayer)
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ShareCardFontLock { FootprintShareCard(footprint, nickname) }
        }
        // The link text embeds both counts, e.g. provinceCount 7 and cityCount 7 give "我在野径点亮了 7 省
        // 7 市".
        val link = ShareLink.landing("我在野径点亮了 ${footprint.provinceCount} 省 ${footprint.cityCount} 市")
        // Keyed on the layer and density, so a density change produces a new lambda. The lambda
        // only runs when ShareActions asks for the image, by which time the layer holds the card
        // as last drawn.
        val shareBitmap = remember(graphicsLayer, density) { suspend { graphicsLayer.toShareBitmap(density) } }
        // A null onComplete is replaced with a no-op, so ShareActions always receives a callback.
        ShareActions(
            link = link,
            render = shareBitmap,
            system = SystemShare(
                "footprint",
                title = "野径 · 我的摩旅足迹",
                text = "我在野径点亮了 ${footprint.provinceCount} 省 ${footprint.cityCount} 市,一起来摩旅!",
                chooserTitle = "分享足迹",
            ),
            weChatDirect = wechatInstalled,
            onSystemDone = onComplete ?: {},
        )
        Spacer(Modifier.size(4.dp))
    }
}

/** Short province name (浙江省 → 浙江; 新疆维吾尔自治区 → 新疆维吾尔; 北京市 → 北京). */
private fun shortName(name: String): String {
    // Longer suffixes are checked first; a suffix is only stripped when something remains.
    for (s in listOf("特别行政区", "自治区", "省", "市")) {
        // The length check keeps a bare suffix such as "市" from becoming empty. Suffixes are tried
        // in list order. For "新疆维吾尔自治区", "特别行政区" fails and "自治区" matches, giving "新疆维吾尔". For
        // "香港特别行政区" the first suffix matches, giving "香港".
        if (name.endsWith(s) && name.length > s.length) return name.dropLast(s.length)
    }
    return name
}

/** Footprint share card: header · 点亮 N 省 N 市 · route count · visited provinces · footer slogan. */
@Composable
private fun FootprintShareCard(footprint: Footprint, nickname: String) {
    val provinceNames = footprint.provinces.map { shortName(it) }
    // More than 12 provinces: the first 11 plus a "+N" chip.
    val chips = if (provinceNames.size > 12) {
        // With 15 names this keeps 11 and appends "+4", giving 12 chips, which is three full rows
        // of four. Exactly 12 names are shown unchanged.
        provinceNames.take(11) + "+${provinceNames.size - 11}"
    } else provinceNames
    // The fixed 340dp width keeps the card's layout, and so the recorded layer, independent of how
    // wide the sheet is.
    Column(
        modifier = Modifier.width(340.dp)
            .clip(RoundedCornerShape(20.dp)).background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header band
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(Brush.linearGradient(listOf(AppColors.brand, AppColors.brandDark)))
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("野径 GalneVia", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text("我的足迹", color = Color.White.copy(alpha = 0.9f), fontSize = 14.sp)
        }
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Title 「{昵称} 的摩旅足迹」, limited to one line.
            Text("$nickname 的摩旅足迹", fontSize = 18.sp, color = AppColors.ink,
                fontWeight = FontWeight.Bold, maxLines = 1)
            // 点亮 N 省 N 市 hero: large brand-coloured counts between secondary-text labels.
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("点亮", color = AppColors.sub, fontSize = 16.sp)
                // The big numbers come from provinceCount and cityCount, not from the size of the
                // provinces list, so they can differ from the number of chips.
                Text("${footprint.provinceCount}", color = AppColors.brand, fontSize = 44.sp, fontWeight = FontWeight.Black)
                Text("省", color = AppColors.sub, fontSize = 16.sp)
                Text("${footprint.cityCount}", color = AppColors.brand, fontSize = 44.sp, fontWeight = FontWeight.Black)
                Text("市", color = AppColors.sub, fontSize = 16.sp)
            }

            // Route count chip
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Passing true gives the solid brand background with white text.
                ShareChip("打卡 ${footprint.routeCount} 条路线", true)
            }
            // Visited provinces, four per row; a short last row is padded with spacers.
            if (chips.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                    // chunked(4) splits, for example, 6 chips into rows of 4 and 2.
                    chips.chunked(4).forEach { row ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            row.forEach { name ->
                                Text(
                                    text = name,
                                    modifier = Modifier.weight(1f)
                                        .background(AppColors.brand.copy(alpha = 0.10f), RoundedCornerShape(8.dp))
                                        .padding(vertical = 8.dp),
                                    color = AppColors.ink,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium,
                                    textAlign = TextAlign.Center,
                                )
                            }
                            // The 2-chip row gets 2 weighted spacers, so each chip keeps a quarter
                            // of the width instead of stretching to half.
                            repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            } else {
                // This prompt appears whenever the provinces list is empty, even if provinceCount
                // is nonzero.
                Text("还没点亮省份 —— 打卡一条路线开始收集", fontSize = 13.sp, color = AppColors.sub)
            }

            ShareCardFooter("用野径一起点亮全国")
        }
    }
}

/**
 * highlighted chooses between a solid brand background with white text and a 10% brand tint with
 * brand-coloured text.
 */
@Composable
private fun ShareChip(text: String, highlighted: Boolean) {
    Text(
        text = text,
        modifier = Modifier
            .background(
                if (highlighted) AppColors.brand else AppColors.brand.copy(alpha = 0.10f),
                RoundedCornerShape(8.dp),
            )
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = if (highlighted) Color.White else AppColors.brand,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
    )
}

/** Sample footprint (7 省 · 7 市 · 3 条路线, nickname "老张") rendered with WeChat installed. */
@Composable
fun FootprintShareHarness() {
    val provinces = listOf("浙江省", "安徽省", "江西省")
    // provinceCount is 7 while only 3 names are listed, so the hero reads 7 省 and the chip area
    // shows one row of three chips plus one spacer.
    val footprint = Footprint(provinceCount = 7, cityCount = 7, routeCount = 3, provinces = provinces, checkinCount = 7)
    Column(
        modifier = Modifier.fillMaxWidth().background(AppColors.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        FootprintShareContent(
            footprint = footprint,
            nickname = "老张",
            wechatInstalled = true,
        )
    }
}
