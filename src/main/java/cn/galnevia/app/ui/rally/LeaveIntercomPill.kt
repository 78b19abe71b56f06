/*
 * Draws the exit pill with the secondary accent and no highlight; it behaves exactly like the
 * cancel pill, differing only in its label.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.galnevia.app.ui.theme.AppColors

/**
 * Leave pill — leaves the intercom on tap.
 */
internal class LeaveIntercomPill(
    private val ic: cn.galnevia.app.rally.intercom.RallyIntercom,
) {
    @Composable
    operator fun invoke() {
        val leave = remember(ic) {
            {
                ic.leave(cn.galnevia.app.rally.intercom.IntercomLeaveReason.User)
                // The trailing Unit makes the lambda a () -> Unit whatever leave returns.
                Unit
            }
        }
        IntercomPill(
            label = "退出",
            onClick = leave,
            accent = AppColors.sub,
            highlight = false,
        )
    }
}
