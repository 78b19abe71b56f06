/*
 * Builds the recent check-ins section of the route detail screen and a rating summary label.
 * reputationText turns like and dislike counts into a rounded-down positive percentage.
 * RecentCheckinsCard shows nothing for an empty list and otherwise wraps the content in a titled
 * card. CheckinRow lays out one check-in and keeps a per-row menu flag that a long press sets,
 * which the report menu then reads and updates.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Checkin
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.ui.common.RemoteAvatar
import cn.galnevia.app.ui.common.UgcMoreMenu
import cn.galnevia.app.ui.common.ugcLongPress
import cn.galnevia.app.ui.theme.AppColors

/**
 * Integer division rounds down, so 2 likes and 1 dislike give 200 / 3 = 66%.
 */
internal fun reputationText(like: Int, dislike: Int): String {
    val total = dislike + like
    // Returning early when both counts are zero keeps the division below from dividing by zero.
    if (total == 0) return "暂无评价"
    return "好评 ${like * 100 / total}%"
}

@Composable
internal fun RecentCheckinsCard(
    list: List<Checkin>,
    index: Int,
    onCheckin: (Checkin) -> Unit,
    onTagClick: (String) -> Unit,
    onAction: (Checkin, String) -> Unit,
) {
    // An empty list produces no card at all, not a titled card with no rows.
    if (list.isEmpty()) return
    Card("最近打卡") {
        RecentCheckinsCardContent(list, index, onCheckin, onTagClick, onAction)
    }
}

// 长按弹出菜单（举报）
@Composable
internal fun CheckinRow(
    checkin: Checkin,
    onReport: (() -> Unit)?,
    onReportUser: (() -> Unit)?,
    onBlock: (() -> Unit)?,
) {
    // Keying remember on checkin.id resets the menu to closed when this row is reused for a
    // different check-in.
    var menu by remember(checkin.id) { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .ugcLongPress { menu = true },
        verticalAlignment = Alignment.Top,
    ) {
        // 打卡作者头像，昵称为空时显示“骑手”
        RemoteAvatar(
            checkin.userAvatarUrl,
            checkin.userNickname.ifBlank { "骑手" },
            size = 24,
        )
        Spacer(Modifier.size(8.dp))
        // weight(1f) gives the name and note column all leftover width, so the date stays at the
        // right edge.
        Column(horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
            Text(
                checkin.userNickname.ifBlank { "骑手" },
                color = AppColors.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The note line appears only when the note is non-null and not blank.
            checkin.note?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = AppColors.sub, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.size(8.dp))
        Text(Fmt.date(checkin.createdAt), color = AppColors.sub, fontSize = 11.sp)
        // The menu receives the current flag and a setter, so it can change the flag itself.
        UgcMoreMenu(menu, { menu = it }, "举报该打卡", onReport, onReportUser, onBlock)
    }
}
