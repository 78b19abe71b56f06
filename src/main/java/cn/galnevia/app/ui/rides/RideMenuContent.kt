/*
 * Builds the entries of a ride's dropdown menu in a ColumnScope, picking them by whether the ride
 * is the current user's (ride.isMine). Owner entries depend on flags from RideOwnerFixes.of(ride).
 * The two edit entries also need a non-null callback. Other users get report and block entries
 * instead. Every entry first sets the shared menu state to false, closing the menu, and then runs
 * its callback.
 */
package cn.galnevia.app.ui.rides

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.RideInvite
import cn.galnevia.app.ui.theme.AppColors

internal class RideMenuContent(
    private val ride: RideInvite,
    private val onFillMeet: (() -> Unit)?,
    private val menu: MutableState<Boolean>,
    private val onFillEnd: (() -> Unit)?,
    private val onLinkRoute: () -> Unit,
    private val onDelete: () -> Unit,
    // —— 被访者（非己方）专属 ——
    private val onReport: () -> Unit,
    private val onReportUser: (() -> Unit)?,
    private val onBlock: (() -> Unit)?
) {
    @Composable
    fun ColumnScope.Content() {
        if (ride.isMine) {
            // The fixes flags decide whether the meet-point, end-point and route-link entries
            // appear. Delete is shown to owners in every case.
            val fixes = RideOwnerFixes.of(ride)
            if (onFillMeet != null && fixes.fillMeet) {
                DropdownMenuItem(
                    text = { Text("编辑集合地") },
                    onClick = { menu.value = false; onFillMeet() },
                )
            }
            if (onFillEnd != null && fixes.fillEnd) {
                DropdownMenuItem(
                    text = { Text("编辑终点") },
                    onClick = { menu.value = false; onFillEnd() },
                )
            }
            if (fixes.linkRoute) DropdownMenuItem(
                text = { linkRouteLabel(ride) },
                onClick = { menu.value = false; onLinkRoute() },
            )
            DropdownMenuItem(
                text = { Text("删除活动", color = AppColors.coral) },
                onClick = { menu.value = false; onDelete() },
            )
        } else {
            // 他人发起的活动：无编辑/删除，改为举报与拉黑。
            DropdownMenuItem(
                text = { Text("举报活动") },
                onClick = { menu.value = false; onReport() },
            )
            // Report-user and block appear only when their callbacks are passed, while reporting
            // the activity is always offered to non-owners.
            if (onReportUser != null) DropdownMenuItem(
                text = { Text("举报用户") },
                onClick = { menu.value = false; onReportUser() },
            )
            if (onBlock != null) DropdownMenuItem(
                text = { blockLabel(ride) },
                onClick = { menu.value = false; onBlock() },
            )
        }
    }
}
