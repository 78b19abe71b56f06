/*
 * Renders a fixed, scrollable preview of the route-attribute UI, chosen by the mode string. The
 * "detail" mode shows a stat strip and three RouteAttrLine rows built from RouteAttr.detailLine.
 * The "cards" mode feeds four sample RouteSummary values from route() into DiscoverRouteCard. The
 * "edit" and "editconfirm" modes both show MarkOffroadConfirmDialog. Every input is a literal, and
 * every callback is a no-op.
 */
package cn.galnevia.app.ui.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Difficulty
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.RouteAttr
import cn.galnevia.app.data.RouteCurves
import cn.galnevia.app.data.RouteSummary
import cn.galnevia.app.data.TravelMode
import cn.galnevia.app.ui.common.StatItem
import cn.galnevia.app.ui.common.StatStrip
import cn.galnevia.app.ui.theme.AppColors

/**
 * 确定性 harness:按 mode 渲染固定内容的树。
 *
 *   detail:一张详情条统计带 + 线路条件行(含一组「路面为越野」的小字提示)
 *   cards :发现列表的线路卡陈列(越野+弯多 / 非铺装+弯多 / 只有弯多 / 老路线(无数据))
 *   edit / editconfirm:路面标注的确认弹框
 *   其他 mode 不渲染内容
 */
@Composable
fun RouteAttrHarness(mode: String) {
    // Padding comes after verticalScroll, so the 14.dp inset is part of the scrolled content
    // rather than a fixed frame.
    Column(
        Modifier.fillMaxSize().background(AppColors.bg).verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Any other mode leaves the Column empty, showing only the background.
        when (mode) {
            "detail" -> {
                StatStrip(
                    listOf(
                        StatItem(Fmt.kmValue(86_400), "里程", "km", AppColors.brand),
                        StatItem(Fmt.hm(7_500), "耗时"),
                        StatItem("中等", "难度", color = AppColors.diffMedium),
                        StatItem("0", "分段")
                    )
                )
                // This row and the one at 55 use identical curve data, so any difference between
                // them comes only from the surface value.
                RouteAttrLine(RouteAttr.detailLine(RouteCurves(count = 23, sharp = 86, perKm = 1.9), surface = "mixed"))
                Spacer(Modifier.size(8.dp))
                Text("同一行,路面为越野:", color = AppColors.sub, fontSize = 11.sp)
                RouteAttrLine(RouteAttr.detailLine(RouteCurves(count = 23, sharp = 86, perKm = 1.9), surface = "offroad"))
                Text("老路线(无数据)—— 下面不出任何行:", color = AppColors.sub, fontSize = 11.sp)
                // Passes null for both the curves and the surface; if detailLine returns null
                // here, RouteAttrLine draws nothing, as the label above expects.
                RouteAttrLine(RouteAttr.detailLine(null, null))
            }
            "cards" -> {
                // The first three cards share the same curve data and differ only in surface; the
                // fourth has no curves, no curvy flag and no surface.
                val cards = listOf(
                    route("越野 + 弯多", true, "offroad"),
                    route("非铺装 + 弯多", true, "mixed"),
                    route("只有弯多", true, "paved"),
                    route("老路线(无数据)", null, null)
                )
                cards.forEach { DiscoverRouteCard(r = it, onClick = {}) }
            }
            "edit", "editconfirm" -> {
                // edit 与 editconfirm 渲染同一个确认弹框
                MarkOffroadConfirmDialog(onConfirm = {}, onDismiss = {})
            }
        }
    }
}

/**
 * hasCurves drives two fields: any non-null value, even false, attaches the same RouteCurves(23,
 * 86, 1.9), while null leaves curves null; the flag itself becomes curvy. For example,
 * route("只有弯多", true, "paved") gets curves and curvy = true. The id is the name, so the four
 * sample ids are distinct.
 */
private fun route(name: String, hasCurves: Boolean?, surface: String?): RouteSummary = RouteSummary(
    id = name, title = name, travelMode = TravelMode.moto, distanceM = 131_000, durationS = 12 * 3600,
    difficulty = Difficulty.medium, tags = listOf("跑山", "风景"), regionName = "安徽省滁州市",
    authorName = "老炮", vehicleType = "ADV", authorLevel = 8,
    curves = if (hasCurves != null) RouteCurves(count = 23, sharp = 86, perKm = 1.9) else null,
    curvy = hasCurves, surface = surface
)
