/*
 * Draws the body of one ride invite card as a vertical stack, driven only by the RideInvite fields
 * and the flags passed in. The caller owns the dropdown's open state through the shared
 * MutableState, and all actions go back out through the callback lambdas. The over flag grays the
 * meet time, can add an ended chip, and hides the bottom button, while full only changes which
 * bottom pill appears.
 */
package cn.galnevia.app.ui.rides

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.Fmt
import cn.galnevia.app.data.RideInvite
import cn.galnevia.app.ui.common.Chip
import cn.galnevia.app.ui.me.RiderCardTap
import cn.galnevia.app.ui.theme.AppColors

/**
 * WtCard 卡片正文:标题行 + 里程 + 菜单 · 领队头像条 · 路线 · 集合点/目的地 · 集合时间/集结状态/想去人数 · note · 底部"想去/已想去 ✓"
 */
@Composable
internal fun RideCardContent(
    ride: RideInvite, over: Boolean,
    menu: MutableState<Boolean>,
    onFillMeet: () -> Unit, onFillEnd: () -> Unit, onLinkRoute: () -> Unit, onDelete: () -> Unit, onReport: () -> Unit, onReportUser: () -> Unit, onBlock: () -> Unit, onInterest: () -> Unit,
    full: Boolean
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The inner row takes the width left after the distance and menu button. The title's
            // weight with fill = false lets a long title shrink without stretching a short one, so
            // the chip stays right next to it.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(ride.title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = AppColors.ink, modifier = Modifier.weight(1f, fill = false))
                if (ride.isMine) Chip("我发起的", AppColors.brand, solid = true)
            }
            // Distance appears only when it is non-null and Fmt.showAway accepts it; otherwise
            // nothing takes its place in the row.
            ride.distanceKm?.takeIf { Fmt.showAway(it) }?.let { Meta(Icons.Filled.NearMe, distLabel(it)) }
            Box {
                // Tapping sets the caller-owned state to true and dismissing sets it back to
                // false. The same state object is also handed to RideMenuItems.
                IconButton(onClick = { menu.value = true }, modifier = Modifier.size(28.dp)) { Icon(Icons.Filled.MoreHoriz, null, tint = AppColors.sub, modifier = Modifier.size(20.dp)) }
                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                    RideMenuItems(ride, onFillMeet, menu, onFillEnd, onLinkRoute, onDelete, onReport, onReportUser, onBlock)
                }
            }
        }

        // 领队头像条,点击 → 骑手卡片
        RiderCardTap(ride.initiatorUserId, ride.initiatorLevelTitle) { RideCardAvatarContent(ride, it) }

        // 路线徽标:有路线 id 且有标题时展示
        ride.routeId?.takeIf { it.isNotEmpty() }?.let {
            // The route badge needs a non-empty routeId and a non-empty routeTitle. The id is only
            // checked, and the badge shows the title.
            ride.routeTitle?.takeIf { it.isNotEmpty() }?.let { rt ->
                Meta(Icons.Filled.Route, rt, AppColors.brand)
            }
        }

        // 集合点 / 目的地(InfoRow)
        InfoRow(Icons.Filled.Place, "集合点", ride.meetPoint)
        // The meet point row always shows, but the destination row is left out when endPoint is
        // null or empty.
        ride.endPoint?.takeIf { it.isNotEmpty() }?.let { InfoRow(Icons.Filled.Flag, "目的地", it) }

        // 集合时间 / 集结状态 / 想去人数
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The time row shows only when meetTime is non-null. When over is true, both the icon
            // and the text use the sub color instead of brand and ink.
            ride.meetTime?.let { ts -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) { Icon(Icons.Filled.AccessTime, null, tint = if (over) AppColors.sub else AppColors.brand, modifier = Modifier.size(13.dp)); Text(fmtTime(ts), fontSize = 13.sp, fontWeight = FontWeight.Medium, color = if (over) AppColors.sub else AppColors.ink, maxLines = 1) } }
            when { ride.rallyActive == true -> Chip("集结进行中", AppColors.brand, solid = true)
                // Only the first matching branch shows, so an active rally wins over an ended
                // rally, and that wins over over. Null rally flags fail the == true checks, and if
                // no branch matches, no chip is drawn.
                ride.rallyEnded == true -> Chip("集结已结束", AppColors.sub)
                // For example, rallyActive null, rallyEnded false and over true gives the plain
                // "已结束" chip.
                over -> Chip("已结束", AppColors.sub)
            }
            // 想去人数;已想去状态由底部按钮表达
            Meta(Icons.Filled.People, if (ride.capacity > 0) "想去 ${ride.interestedCount} · 限 ${ride.capacity} 人" else "想去 ${ride.interestedCount}")
        }

        // note
        ride.note?.takeIf { it.isNotEmpty() }?.let { Text(it, fontSize = 12.sp, color = AppColors.ink) }

        // 底部 想去 / 已想去 ✓
        if (!ride.isMine && !over) {
            // The bottom button appears only on rides the user did not start that are not over.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // myInterested is checked before full, so a user who already marked interest still
                // gets the onInterest pill on a full ride. Other users on a full ride get a pill
                // with no click handler.
                if (ride.myInterested) PrimaryPill("已想去 ✓", AppColors.brandDark, Color.White, onInterest)
                else if (full) PrimaryPill("已满", AppColors.line, AppColors.sub, null)
                else PrimaryPill("想去", AppColors.brand, Color.White, onInterest)
            }
        }
    }
}
