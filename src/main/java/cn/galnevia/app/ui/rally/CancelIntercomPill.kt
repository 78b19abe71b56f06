/*
 * Renders a plain, non-highlighted pill whose click makes the held intercom leave with the User
 * reason.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.galnevia.app.ui.theme.AppColors

internal class CancelIntercomPill(
    private val ic: cn.galnevia.app.rally.intercom.RallyIntercom,
) {
    @Composable
    operator fun invoke() {
        // Keyed on ic, so the click lambda is rebuilt only when another intercom is passed.
        val leave = remember(ic) {
            {
                ic.leave(cn.galnevia.app.rally.intercom.IntercomLeaveReason.User)
                Unit
            }
        }
        IntercomPill(
            label = "取消",
            onClick = leave,
            accent = AppColors.sub,
            highlight = false,
        )
    }
}
