/*
 * Renders a fixed team-column sample picked by a mode string, for previewing without live data. A
 * layout frame from the screen height and a `TeamEnv` of three lambdas are shared by every case.
 * The `when` wraps one of four member sets in a 20 km riding snapshot and passes it to
 * `TeamBarBuilder.build`. The result is drawn by `NaviTeamColumn` over a gradient, with a
 * highlighted member chosen from the same mode.
 */
package cn.galnevia.app.ui.navi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration

import cn.galnevia.app.data.RallyMember
import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.ui.rally.TeamBarBuilder
import cn.galnevia.app.ui.rally.TeamBarShots
import cn.galnevia.app.ui.rally.TeamColumnLayout
import cn.galnevia.app.ui.rally.TeamEnv
import cn.galnevia.app.ui.theme.AppColors

/**
 * 验证钩：按 [mode] 渲染一张静态队伍栏样片。
 *
 * 模式：plus | pending | frozen，其余（含 null）为默认样片。
 * null 或 `bubble2` 时高亮成员 a，plus 时高亮成员 d。
 */
@Composable
fun TeamColumnHarness(mode: String?) {
    val conf = LocalConfiguration.current
    // The frame depends only on the screen height in dp, so the sample follows the device's
    // height.
    val f = TeamColumnLayout.frame(conf.screenHeightDp.toFloat(), null)
    // The second lambda always returns 0, whatever member it gets; the other two read each
    // member's own fields.
    val env = TeamEnv({ it.updatedAgoSec }, { 0 }, { it.progressKm })
    // Every sample is a departed 20 km ride, so each member's km is read against the same total.
    fun ride(vararg m: RallyMember) = RallySnapshot(
        rallyState = "riding", routeDistanceKm = 20.0, members = m.toList(), departedAt = "2026-10-11T08:00:00+08:00",
    )
    // Only "pending" and "frozen" pass a caption, and only "frozen" also passes `true`. Null,
    // "bubble2" and any unknown string all get the default four-member sample.
    val model = when (mode) {
        "plus" -> TeamBarBuilder.build(
            ride(
                TeamBarShots.m("me", "老张", progressKm = 9.0),
                TeamBarShots.m("a", "阿杰", progressKm = 9.1),
                TeamBarShots.m("b", "老王", progressKm = 9.2),
                TeamBarShots.m("c", "小林", progressKm = 9.15, ago = 300),
                TeamBarShots.m("d", "大壮", progressKm = 9.25, help = true),
                TeamBarShots.m("e", "阿强", progressKm = 9.3),
                TeamBarShots.m("f", "阿福", progressKm = 16.0),
            ), "me", env,
        )!!
        "pending" -> TeamBarBuilder.build(
            ride(
                TeamBarShots.m("me", "老张", progressKm = 3.0),
                TeamBarShots.m("a", "阿杰", progressKm = 8.0),
                TeamBarShots.m("d", "大壮", progressKm = 12.0, help = true),
                TeamBarShots.m("o", "阿强", progressKm = 15.0, state = "off_route"),
            ), "me", env, "队伍已出发 · 停车后选择",
        )!!
        "frozen" -> TeamBarBuilder.build(
            ride(
                TeamBarShots.m("me", "老张", progressKm = 9.0),
                TeamBarShots.m("d", "大壮", progressKm = 12.0, help = true),
            ), "me", env, "队伍位置暂停更新", true,
        )!!
        else -> TeamBarBuilder.build(
            ride(
                TeamBarShots.m("me", "老张", progressKm = 9.0),
                TeamBarShots.m("a", "阿杰", progressKm = 9.2),
                TeamBarShots.m("b", "老王", progressKm = 15.0),
                TeamBarShots.m("d", "大壮", progressKm = 4.0, help = true),
            ), "me", env,
        )!!
    }
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFFE9EEF0), AppColors.sub, Color(0xFFCFE0D6))))) {
        // 需要高亮的成员
        val highlightId = when (mode) {
            // "bubble2" shares the default sample with null but is named here, so it still
            // highlights "a", who is in that sample. "pending" and "frozen" highlight nobody.
            null, "bubble2" -> "a"
            "plus" -> "d"
            else -> null
        }
        NaviTeamColumn(
            model = model, frame = f,
            selectedId = highlightId, autoDismiss = false,
        )
    }
}
