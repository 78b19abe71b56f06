/*
 * Renders one comment: a header row with avatar, nickname, badges, timestamp and an overflow menu,
 * then the body text and a right-aligned like control. The menu's open flag is remembered per
 * comment id. A long press on the whole comment and the menu's own expand callback both change
 * that flag through the two small helpers. Liking is handed to the caller through onLike; the row
 * only shows likedByMe and likeCount from the Comment it receives.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.Comment
import cn.galnevia.app.data.Fmt
import cn.galnevia.app.ui.common.LevelBadge
import cn.galnevia.app.ui.common.MemberBadge
import cn.galnevia.app.ui.common.RemoteAvatar
import cn.galnevia.app.ui.common.UgcMoreMenu
import cn.galnevia.app.ui.common.ugcLongPress
import cn.galnevia.app.ui.theme.AppColors

/**
 * Reading value during composition makes the caller recompose whenever the flag changes.
 */
private fun isMenuOpen(
    openMenu: MutableState<Boolean>,
): Boolean {
    return openMenu.value
}

private fun setMenuOpen(
    openMenu: MutableState<Boolean>,
    value: Boolean,
) {
    // Both the long-press handler and UgcMoreMenu's onExpandedChange write through here, so either
    // path opens or closes the same menu.
    openMenu.value = value
}

@Composable
internal fun CommentRow(
    c: Comment,
    onLike: () -> Unit,
    onRequestReport: (() -> Unit)?,
    onReportUser: (() -> Unit)?,
    onBlock: (() -> Unit)?,
) {
    // Keyed on c.id, so if this slot starts showing a different comment, a fresh closed flag is
    // created instead of keeping the old comment's menu open.
    val openMenu = remember(c.id) { mutableStateOf(false) }
    // A long press anywhere on the comment opens the same menu as the ⋯ button.
    Column(Modifier
        .ugcLongPress { setMenuOpen(openMenu, true) }.padding(vertical = 6.dp)) {
        // 头像 22dp、昵称 14.sp,日期靠右
        Row(verticalAlignment = Alignment.CenterVertically) {
        // 昵称+徽章在一组,用 weight 占掉余下空间,把日期与 ⋯ 推到最右
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                RemoteAvatar(c.userAvatarUrl, c.userNick, sizeDp = 22)
                Spacer(Modifier.size(6.dp))
                // 1 行省略:长昵称截断而非折行
                Text(c.userNick, Modifier.weight(1f, fill = false), fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    color = AppColors.Ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.size(6.dp))
                LevelBadge(c.userLevel, c.userLevelTitle)
                MemberBadge(c.userIsMember)
            }
            // This text is outside the weighted group, so it keeps its full width while the
            // nickname group shrinks.
            Text(Fmt.dateTime(c.createdAt), fontSize = 11.sp, color = AppColors.Sub)
            // 评论的互动菜单（长按/右上角 ⋯）
            UgcMoreMenu(isMenuOpen(openMenu), onExpandedChange = { open -> setMenuOpen(openMenu, open) }, reportLabel = "举报该评论",
                onReport = onRequestReport, onReportUser = onReportUser, onBlock = onBlock)
        }
        Spacer(Modifier.size(2.dp))
        Text(c.text, fontSize = 14.sp, color = AppColors.Ink)
        // 点赞靠右
        Row(Modifier.fillMaxWidth().padding(top = 2.dp), verticalAlignment = Alignment.Top) {
            Spacer(Modifier.weight(1f))   // 撑开左侧，点赞靠右
            // 点赞：已赞时实心拇指、品牌色，且不可再点
            Row(
                Modifier.clickable(enabled = !c.likedByMe, onClick = onLike),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The one flag drives the clickable state, the icon and the colours, so all three
                // switch together when the caller passes in an updated Comment.
                val like = c.likedByMe
                Icon(
                    if (like) Icons.Filled.ThumbUp else Icons.Outlined.ThumbUp, "点赞",
                    Modifier.size(15.dp), tint = if (like) AppColors.Brand else AppColors.Sub,
                )
                Spacer(Modifier.size(3.dp))
                // The count is shown as given and is not raised locally on click, so it changes
                // only when the caller supplies a new Comment.
                Text(
                    "${c.likeCount}",
                    fontSize = 12.sp,
                    color = if (like) AppColors.Brand else AppColors.Sub,
                )
            }
        }
    }
}
