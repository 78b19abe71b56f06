/*
 * Shows a confirmation sheet for leaving navigation, laid over the navigation screen.
 * NaviExitSheetBody fills the screen with a tinted backdrop whose tap calls onDismiss, and aligns
 * NaviExitCard to the bottom. The card shows one of two layouts. The full layout offers two
 * choices: ending the ride through onEndRide, or leaving navigation only through onExitOnly. The
 * quiet layout offers a single leave button that is also wired to onExitOnly. The card keeps no
 * state of its own: it picks its subtitles from hasCheckinRoute and sharingWithTeam and passes
 * clicks on to the caller. Three harness composables render fixed flag combinations with empty
 * callbacks.
 */
package cn.galnevia.app.ui.navi

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.common.isLandscape
import cn.galnevia.app.ui.theme.AppColors

/**
 * 退出导航时盖在导航界面之上的半屏卡。
 *
 * · A 「结束本次行程」(主按钮 + 副标题)
 * · B 「仅退出导航」(次按钮 + 副标题)
 * · 点空白 = dismiss
 * · 浏览模式(quiet)只剩「退出导航」主按钮 + 副标题
 */

// 半屏卡文案。A 的副标题按 hasCheckinRoute 切;B 的副标题按 sharingWithTeam 切。
const val NAVI_EXIT_END_RIDE = "结束本次行程" // 【待收编】
const val NAVI_EXIT_ONLY_NAVI = "仅退出导航" // 【待收编】
const val NAVI_EXIT_QUIET = "退出导航" // 【待收编】
/**
 * These three strings are private and are read only by NaviExitCard in this file.
 */
private const val DISMISS_HINT = "点其他地方继续导航" // 【待收编】
private const val TITLE = "这一程要怎么收尾?" // 【待收编】
private const val QUIET_TITLE = "退出导航?" // 【待收编】 · 浏览模式标题

/**
 * 半屏卡 · 两条收尾路径让用户选择。
 *
 * @param hasCheckinRoute true 时「结束本次行程」副标题为「给出本次小结,可以打卡」,否则为「给出本次小结」。
 * @param sharingWithTeam 正在向队友共享位置时 true:副标题加「位置共享不受影响」一句。
 * @param onEndRide 主按钮「结束本次行程」
 * @param onExitOnly 次按钮「仅退出导航」;浏览模式下为「退出导航」主按钮
 * @param quiet 浏览模式:只显示「退出导航」主按钮
 * @param bottomPadding 卡底部内边距,默认 18.dp
 */
@Composable
fun NaviExitCard(
    hasCheckinRoute: Boolean,
    sharingWithTeam: Boolean,
    onEndRide: () -> Unit,
    onExitOnly: () -> Unit,
    quiet: Boolean = false,
    bottomPadding: Dp = 18.dp,
    modifier: Modifier = Modifier,
) {
    // Only the top corners are rounded, so the card sits flush against the bottom edge of the
    // backdrop in NaviExitSheetBody.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(topStart = NaviExitSheetSpec.CORNER_DP.dp, topEnd = NaviExitSheetSpec.CORNER_DP.dp, bottomEnd = 0.dp, bottomStart = 0.dp),
        color = AppColors.card,
        shadowElevation = 16.dp,
    ) {
        // The caller supplies the bottom padding so that NaviExitSheetBody can add the navigation
        // bar inset. spacedBy adds 10dp between every pair of children, so each 2dp Spacer widens
        // that gap to 10 + 2 + 10 = 22dp.
        Column(
            modifier = Modifier.padding(horizontal = 22.dp).padding(top = 20.dp, bottom = bottomPadding),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                if (quiet) QUIET_TITLE else TITLE,
                color = AppColors.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.size(2.dp))
            // In quiet mode, hasCheckinRoute and onEndRide are not read at all, and onExitOnly
            // moves from the secondary button to the primary one.
            if (quiet) {
                WildPrimaryButton(NAVI_EXIT_QUIET, onClick = onExitOnly, height = NaviExitSheetSpec.BUTTON_H_DP.dp)
                // When sharingWithTeam is true, the subtitle adds the clause saying location
                // sharing is unaffected; otherwise only the first clause is shown.
                val quietSubtitle = if (sharingWithTeam) "回到集结页;位置共享不受影响" else "回到集结页" // 【待收编】
                Text(quietSubtitle, color = AppColors.sub, fontSize = 11.sp, textAlign = TextAlign.Center)
            } else {
                // The primary button gets its height from NaviExitSheetSpec, while the secondary
                // button below is left at its default height.
                WildPrimaryButton(NAVI_EXIT_END_RIDE, onClick = onEndRide, height = NaviExitSheetSpec.BUTTON_H_DP.dp)
                val endSubtitle = if (hasCheckinRoute) "给出本次小结,可以打卡" else "给出本次小结" // 【待收编】
                Text(endSubtitle, color = AppColors.sub, fontSize = 11.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.size(2.dp))
                WildSecondaryButton(NAVI_EXIT_ONLY_NAVI, onClick = onExitOnly)
                val onlySubtitle = if (sharingWithTeam) "不看小结直接退出;位置共享不受影响" else "不看小结,直接退出" // 【待收编】
                Text(onlySubtitle, color = AppColors.sub, fontSize = 11.sp, textAlign = TextAlign.Center)
            }
            // The spacer and the hint below are shared by both layouts, so the dismiss hint
            // appears in quiet mode too.
            Spacer(Modifier.size(2.dp))
            // hint「点其他地方继续导航」:卡外背景点空即关闭
            Text(DISMISS_HINT, color = AppColors.sub, fontSize = 11.sp, textAlign = TextAlign.Center)
        }
    }
}

/**
 * 半屏卡 body:半透明背景铺满,卡片底对齐。
 *
 *  · 背景点空 = onDismiss
 *  · 卡片自身也注册空点击,点卡内不会触发 dismiss
 *  · 横屏时卡宽最多 480dp
 *  · 卡底部内边距补上 navigationBars inset
 *
 * @param hasCheckinRoute 只切「结束本次行程」的副标题
 * @param sharingWithTeam 正在向队友共享位置时 true
 * @param onEndRide 主按钮「结束本次行程」
 * @param onExitOnly 次按钮「仅退出导航」
 * @param onDismiss 背景点空关闭卡
 * @param quiet 浏览模式收窄版
 */
@Composable
fun NaviExitSheetBody(
    hasCheckinRoute: Boolean,
    sharingWithTeam: Boolean,
    onEndRide: () -> Unit,
    onExitOnly: () -> Unit,
    onDismiss: () -> Unit,
    quiet: Boolean = false,
) {
    // The backdrop covers the whole screen and handles taps that reach it by calling onDismiss.
    // contentAlignment pins the card to the bottom center.
    Box(
        Modifier
            .fillMaxSize()
            .background(AppColors.ink.copy(alpha = NaviExitSheetSpec.SCRIM_ALPHA))
            .dismissOnTap(onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The inner Box registers an empty click handler, so taps anywhere inside the card,
        // outside its buttons, are consumed there and never reach the backdrop's onDismiss. In
        // portrait no width limit applies and the card spans the full width.
        Box(
            (if (isLandscape()) Modifier.widthIn(max = NaviExitSheetSpec.LAND_MAX_WIDTH_DP.dp) else Modifier).dismissOnTap { }, // 卡内点击就地消耗
            contentAlignment = Alignment.TopStart,
        ) {
            // The bottom padding is the card's default 18dp plus the navigation bar inset. With a
            // 48dp bar, for example, this gives 66dp, which keeps the last hint line above the
            // system bar.
            NaviExitCard(
                hasCheckinRoute = hasCheckinRoute,
                sharingWithTeam = sharingWithTeam,
                onEndRide = onEndRide,
                onExitOnly = onExitOnly,
                quiet = quiet,
                bottomPadding = 18.dp + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
            )
        }
    }
}

/**
 * 点击触发 [onTap] 的修饰符,不画波纹(indication = null)。
 * MutableInteractionSource 用 `remember` 复用,不每次 recompose 新建。
 */
@Composable
private fun Modifier.dismissOnTap(onTap: () -> Unit): Modifier {
    // remember keeps one interaction source per call site across recompositions. indication = null
    // turns off the visible press feedback for both the backdrop and the card.
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onTap,
    )
}

/**
 * 半屏卡两种场景上下排列:
 *
 * ① 有打卡点 + 正在共享位置
 * ② 无打卡点 + 没在共享
 */
@Composable
fun NaviExitSheetHarness() {
    // Calls NaviExitCard directly rather than through NaviExitSheetBody. The cards therefore stack
    // from the top, with no tap-to-dismiss, no inset padding and no landscape width limit. The
    // tint is painted over a gradient so the two cards read as they would above a map.
    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(AppColors.ink, AppColors.sub)),
        ).background(AppColors.ink.copy(alpha = NaviExitSheetSpec.SCRIM_ALPHA)),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier.fillMaxSize().padding(top = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                "① 从路线起的导航 + 正在向队友共享位置", // 【待收编】 preview label
                Modifier.padding(horizontal = 16.dp),
                color = Color.White.copy(alpha = 0.78f),
                fontSize = 12.sp,
            )
            // Both flags are true, so the end-ride subtitle mentions check-in and the exit-only
            // subtitle mentions that sharing is unaffected.
            NaviExitCard(hasCheckinRoute = true, sharingWithTeam = true, onEndRide = {}, onExitOnly = {})
            Text(
                "② 自己搜的目的地 + 没在共享(副行两处都换一句)", // 【待收编】 preview label
                Modifier.padding(horizontal = 16.dp),
                color = Color.White.copy(alpha = 0.78f),
                fontSize = 12.sp,
            )
            // Both flags are false, so both subtitles use their shorter forms.
            NaviExitCard(hasCheckinRoute = false, sharingWithTeam = false, onEndRide = {}, onExitOnly = {})
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Goes through NaviExitSheetBody, so the backdrop, bottom alignment, navigation bar padding and
 * landscape width limit all apply. Dismissing does nothing because onDismiss is empty.
 */
@Composable
fun NaviExitSheetLiveHarness() {
    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(AppColors.sub, AppColors.ink)),
        ),
    ) {
        NaviExitSheetBody(
            hasCheckinRoute = true,
            sharingWithTeam = true,
            onEndRide = {},
            onExitOnly = {},
            onDismiss = {},
        )
    }
}

/**
 * quiet is true, so hasCheckinRoute = false has no effect here. Because sharingWithTeam is true,
 * the single subtitle shows the sharing clause.
 */
@Composable
fun NaviExitSheetQuietHarness() {
    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(AppColors.sub, AppColors.ink)),
        ),
    ) {
        NaviExitSheetBody(
            hasCheckinRoute = false,
            sharingWithTeam = true,
            onEndRide = {},
            onExitOnly = {},
            onDismiss = {},
            quiet = true,
        )
    }
}
