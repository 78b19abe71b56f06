package cn.galnevia.app.ui.createroute

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import cn.galnevia.app.ui.common.PlanFailure
import cn.galnevia.app.ui.common.PlanFailureDialog
import cn.galnevia.app.ui.theme.AppColors

/**
 * Test harness for the plan-failure dialog: renders a fixed fake [PlanFailure] on a plain
 * full-screen background, with no-op callbacks. Values of [kind]: `planquota` |
 * `planquotapaid` | `plan-overcap`; anything else shows the login prompt.
 */
@Composable
fun PlanFailureHarness(kind: String) {
    // "planquotapaid" and "plan-overcap" render the same failure; any other kind, including an
    // empty or misspelled one, falls back to the login prompt.
    val failure = when (kind) {
        "planquota" -> PlanFailure.QuotaExhausted(
            "今日免费体验次数已用完(每日 2 次),开通会员造路不限次", true,
        )
        "planquotapaid", "plan-overcap" -> PlanFailure.QuotaExhausted(
            "今天造路太频繁了,明天 0 点恢复;有特殊需要可以在「我的 › 设置 › 反馈」告诉我们。", false, true,
        )
        else -> PlanFailure.NeedLogin("登录后即可规划路线(免费每日 2 次)")
    }
    Box(Modifier.fillMaxSize().background(AppColors.bg)) {
        // All three callbacks are no-ops, so tapping any dialog button leaves the screen
        // unchanged.
        PlanFailureDialog(
            failure,
            {},
            {},
            {},
        )
    }
}
