/*
 * Renders navigation banner cards in Compose, plus a preview screen that shows sample banners. The
 * three public cards each pick an accent colour and an icon, then hand off to the private
 * BannerCard. BannerCard draws the shared layout: a rounded ink-coloured surface, a small tinted
 * icon box and white text. The card width comes from LocalBannerLandMaxWidthDp when a value is
 * provided. Otherwise it is derived from the current screen width on each composition.
 * naviStatusBarBottomPx is independent of the cards and only reads the status-bar inset from a
 * View's root window insets.
 */
package cn.galnevia.app.ui.navi

import android.view.View
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EvStation
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import cn.galnevia.app.R
import cn.galnevia.app.data.AlongLastStation
import cn.galnevia.app.navi.AlongGapReminder
import cn.galnevia.app.navi.ApproachRelay
import cn.galnevia.app.navi.NaviVoice
import cn.galnevia.app.navi.RoadType
import cn.galnevia.app.navi.SupplyBadge
import cn.galnevia.app.ui.theme.AppColors

/**
 * 换段 / 接力提示横幅;起步提示:通过/合规 品牌色、警告 深橙。
 *
 * 横幅最大宽度(dp);为 null 时按屏宽推算。
 */
val LocalBannerLandMaxWidthDp = staticCompositionLocalOf<Int?>{ null }

/**
 * 状态栏底边像素(statusBars insets 的 top);取不到时回 0。
 */
fun naviStatusBarBottomPx(parent: View): Int =
    ViewCompat.getRootWindowInsets(parent)?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0

/**
 * Relay banner: `express` picks the expressway road colour instead of the national-road colour,
 * and the icon is always the swap arrow.
 */
@Composable
fun RelayBannerCard(text: String, express: Boolean, modifier: Modifier = Modifier) = BannerCard(
    text = text,
    color = if (express) AppColors.roadExpress else AppColors.roadNational,
    icon = Icons.Filled.SwapHoriz,
    modifier = modifier
)

/**
 * 起步提示横幅。warn=false 品牌色+盾牌图标,warn=true 深橙+⚠。
 * 默认 3 行;需整段展开时传 maxLines=Int.MAX_VALUE。
 */
@Composable
fun StartNoticeCard(
    text: String,
    warn: Boolean,
    modifier: Modifier = Modifier,
    maxLines: Int = 3,
) = BannerCard(
    text = text,
    color = if (warn) AppColors.warnDeep else AppColors.brand,
    icon = if (warn) Icons.Filled.Warning else Icons.Filled.VerifiedUser,
    modifier = modifier,
    maxLines = maxLines
)

/**
 * 沿途补给横幅。底色取 AppColors.supplyAccent,icon 由 SupplyBadge 决定;
 * iconTint=ink 保证图标在底色上的对比;maxLines=Int.MAX_VALUE,全文显示。
 */
@Composable
fun SupplyNoticeCard(text: String, badge: SupplyBadge, modifier: Modifier = Modifier) = BannerCard(
    text = text,
    color = AppColors.supplyAccent,
    icon = supplyIcon(badge),
    modifier = modifier,
    maxLines = Int.MAX_VALUE,
    iconTint = AppColors.ink,
)

@Composable
private fun supplyIcon(badge: SupplyBadge): ImageVector = when (badge) {
    SupplyBadge.FUEL -> Icons.Filled.LocalGasStation
    SupplyBadge.CHARGE -> Icons.Filled.EvStation
    SupplyBadge.WEATHER -> ImageVector.vectorResource(R.drawable.ic_wx_rainy) // 天气提示(雨)
    SupplyBadge.NOTICE -> Icons.Filled.Info
}

/** 共通样式:ink 底 + 白字 + 彩色图标盒。 */
@Composable
private fun BannerCard(
    text: String,
    color: Color,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    modifier: Modifier = Modifier,
    maxLines: Int = 3,
    iconTint: Color = Color.White,
) {
    // 最大宽度:优先取 LocalBannerLandMaxWidthDp;否则屏宽减 144dp 后与 340 取小,且不低于 200
    val screenWdp = LocalConfiguration.current.screenWidthDp
    // A provided local value is used as is, with no clamping. Without one, on a 411 dp screen: 411
    // − 144 = 267, min(340, 267) = 267. On a 600 dp screen the cap gives 340. On a 320 dp screen:
    // 176 is raised to 200. The floor is applied after the cap, so 200 wins even when it exceeds
    // screen − 144.
    val maxW = LocalBannerLandMaxWidthDp.current ?: minOf(340, screenWdp - 144).coerceAtLeast(200)
    // Only the maximum width is constrained, so short text yields a narrower card; shadowElevation
    // gives depth while tonalElevation is zero so the ink colour is not tinted.
    Surface(
        modifier = modifier.widthIn(max = maxW.dp),
        shape = RoundedCornerShape(16.dp),
        color = AppColors.ink,
        contentColor = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 10.dp
    ) {
        // Top alignment keeps the icon box level with the first text line when the text wraps to
        // several lines.
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier.size(26.dp).background(color, RoundedCornerShape(7.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The icon has no content description, so accessibility services read only the
                // banner text; iconTint defaults to white but supply cards pass ink.
                Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(17.dp))
            }
            // With the default maxLines of 3, longer text is cut with an ellipsis; callers pass
            // Int.MAX_VALUE to show it all.
            Text(
                text,
                modifier = Modifier.padding(start = 10.dp),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 21.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = maxLines
            )
        }
    }
}

/** 横幅预览 harness:导航线条底图 + 各类横幅示例。 */
@Composable
fun RelayBannerHarness(
    approachNotice: Boolean = false,
    restrictionNotice: Boolean = false,
    supplyNotice: Boolean = false,
) {
    // Full-screen ink gradient fading to 82% alpha at the bottom, with the banners centred over
    // it.
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(AppColors.ink, AppColors.ink.copy(alpha = 0.82f))
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // 示意导航线条(纯装饰)
        Canvas(Modifier.fillMaxSize()) {
            // Coordinates below are fractions of the canvas size, so the three decorative lines
            // scale with any screen; the stroke width of 18 is in pixels, not dp.
            val w = size.width
            val h = size.height
            val line = AppColors.sub.copy(alpha = 0.55f)
            drawLine(line, Offset(0f, h * 0.30f), Offset(w, h * 0.44f), 18f)
            drawLine(line, Offset(w * 0.22f, 0f), Offset(w * 0.48f, h), 18f)
            drawLine(line, Offset(w, h * 0.66f), Offset(0f, h * 0.92f), 18f)
        }
        // Samples are stacked with 14 dp gaps, centred horizontally.
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The flags are checked in this order, so supplyNotice wins over restrictionNotice,
            // which wins over approachNotice; with none set, the relay and start-notice samples
            // show.
            if (supplyNotice) {
                // 沿途补给横幅各例:按 kind 换图标(油/电/天气/提示)
                Text("沿途补给横幅 · 图标按 kind(真机上一次只出现一条)",
                    color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                // Sample with a named last station and the false flag, shown with the badge from
                // SupplyBadge.gap(false).
                val nearby = AlongGapReminder.text(110, AlongLastStation("中石化鄯善服务区加油站", 120), 115.0, false)
                SupplyNoticeCard(nearby, SupplyBadge.gap(false))
                // Same builder with no last station and the true flag, paired with
                // SupplyBadge.gap(true).
                val far = AlongGapReminder.text(86, null, 30.0, true)
                SupplyNoticeCard(far, SupplyBadge.gap(true))
                SupplyNoticeCard("起点附近有小雨", SupplyBadge.forStartNote("weather", false))
                SupplyNoticeCard("沿途查到 6 个加油站,最长间隔约 48 公里", SupplyBadge.forStartNote("summary", false))
                // A kind string not handled elsewhere in these samples, used to preview how
                // forStartNote treats an unfamiliar kind.
                SupplyNoticeCard("服务端以后新加的一类提示(kind=road)", SupplyBadge.forStartNote("road", false))
            } else if (restrictionNotice) {
                // 限行规则横幅各例:深橙 ⚠
                Text("限行规则横幅(真机上一次只出现一条)",
                    color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                // Restriction texts are long, so maxLines is lifted to show them in full instead
                // of truncating at three lines.
                StartNoticeCard(
                    "本段经过保定主城区,每日 21:00 至次日 6:00 禁止 400cc 及以上摩托车通行,请以现场标志为准。",
                    warn = true, maxLines = Int.MAX_VALUE
                )
                StartNoticeCard(
                    "本段经过西大街,有骑手反馈禁止摩托车通行,请以现场标志为准。",
                    warn = true, maxLines = Int.MAX_VALUE
                )
            } else if (approachNotice) {
                // 接驳 → 路线接力五态
                Text("接驳 → 路线接力 · 五态(真机上一次只出现一条)",
                    color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                // Approach states use warning cards while not yet connected and relay cards once
                // connected.
                StartNoticeCard("还没接上路线,正在重试…", warn = true)
                // gaveUpText previewed with 3 and then with 0, covering both a non-zero and a zero
                // count.
                StartNoticeCard(ApproachRelay.gaveUpText(3), warn = true)
                StartNoticeCard(ApproachRelay.gaveUpText(0), warn = true)
                // connectedText previewed with 1 and then with 3.
                RelayBannerCard(ApproachRelay.connectedText(1), express = false)
                RelayBannerCard(ApproachRelay.connectedText(3), express = false)
            } else {
            // 换段横幅:四种内容
            Text("换段横幅 · 四种内容(真机上一次只出现一条)",
                color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
            // relayText samples vary the road type and the two boolean flags; express is set true
            // only where the road type is EXPRESS and the first flag is true.
            RelayBannerCard(NaviVoice.relayText("宁国市", "南谯区", RoadType.NATIONAL, false, true), express = false)
            RelayBannerCard(NaviVoice.relayText("歙县", "屯溪区", RoadType.EXPRESS, true, false), express = true)
            // Long district names test wrapping and the three-line ellipsis.
            RelayBannerCard(NaviVoice.relayText("齐齐哈尔市建华区", "呼伦贝尔市海拉尔区", RoadType.EXPRESS, false, true), express = false)
            // An empty current name and a null next name preview the banner text when there is no
            // next-segment name.
            RelayBannerCard(NaviVoice.relayText("", null, RoadType.NATIONAL, false, true), express = false) // 无下段名
            // 起步提示两种
            Text("起步提示 · 两种(同一条带)",
                color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
            // The same start notice shown in its warning form (deep orange, warning icon) and its
            // normal form (brand colour, shield icon).
            StartNoticeCard("今天的摩托合规规划次数已用完", warn = true)
            StartNoticeCard("本次使用 1 次摩托合规规划,今日剩 1 次", warn = false)
            }
        }
    }
}
