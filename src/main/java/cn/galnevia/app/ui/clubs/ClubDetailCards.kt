/*
 * Provides the card composables of the club detail page: the header, intro, review banner, locked
 * placeholder, contact, members and comments cards, and a single comment row. Each one takes ready
 * data plus callbacks, and only the comment row keeps its own state, the open flag of its menu.
 * Copying, opening, reporting, deleting and blocking all go back to the caller through lambdas.
 * The contact card reads ClubAccess to decide which buttons appear, and the comment row uses
 * isOwnContent to choose between delete and report entries.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.ClubAccess
import cn.galnevia.app.data.ClubContact
import cn.galnevia.app.data.ClubCopy
import cn.galnevia.app.data.ClubDetail
import cn.galnevia.app.data.ClubMember
import cn.galnevia.app.data.Comment
import cn.galnevia.app.ui.common.isOwnContent
import cn.galnevia.app.ui.common.RemoteAvatar
import cn.galnevia.app.ui.theme.AppColors

/** 复制微信号后的提示。 */
fun copiedHint(show: (String) -> Unit) = show("已复制微信号")

/** 详情页头:徽章、名称、城市与人数。 */
@Composable
fun DetailHeader(detail: ClubDetail) {
    // The badge sits to the left of a column holding the name and the metadata line.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // The club id is passed as the seed, so the same club gets the same badge fallback on each
        // render.
        ClubBadge(detail.card.badgeUrl, detail.card.name, seed = detail.card.id, size = 64.dp)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(detail.card.name, color = AppColors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Empty parts are removed before joining, so a missing city leaves no stray separator.
            // For example, an empty city name with member text M gives just M, not " · M".
            val meta = listOf(detail.card.cityName, ClubCopy.members(detail.card.memberCount)).filter { it.isNotEmpty() }.joinToString(" · ")
            Text(meta, color = AppColors.sub, fontSize = 13.sp)
        }
    }
}

/** 简介卡(简介、加入要求、创建人与会长)。 */
@Composable
fun IntroCard(detail: ClubDetail, requirement: String? = null) {
    // Wraps the shared intro content in the common card surface. A requirement line is included
    // only when the caller passes one.
    ClubCardSurface { IntroCardContent(detail, requirement) }
}

/** 审核中或被驳回的提示条。 */
@Composable
fun ClubReviewBanner(text: String) {
    Text(
        text, color = AppColors.warnDeep, fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth().background(AppColors.warn.copy(alpha = 0.12f), RoundedCornerShape(10.dp)).padding(12.dp),
    )
}

/** 身份拿不到的区段:只显示标题与锁定说明。 */
@Composable
fun LockedCard(title: String) {
    // Shows only the title and a fixed "visible after joining" line, with no data from the club.
    ClubCardSurface {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = AppColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("加入后可见", color = AppColors.sub, fontSize = 13.sp)
        }
    }
}

/**
 * 联系方式卡:微信号(点复制)、群二维码(点看大图;待审的新码优先给会长看)、
 * 会长的「去设置」与成员的「二维码失效」举报。
 */
@Composable
fun ContactCard(
    contact: ClubContact,
    access: ClubAccess,
    pendingQrUrl: String?,
    onOpenSettings: (() -> Unit)?,
    onCopy: () -> Unit,
    onViewQr: (String) -> Unit,
    onReport: () -> Unit,
    reported: Boolean,
) {
    val clipboard = LocalClipboardManager.current
    ClubCardSurface {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("联系方式", color = AppColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // Shown only for a non-blank id. A tap copies the id to the clipboard first and then
            // calls onCopy, which lets the caller show a hint.
            contact.wechatId?.takeIf { it.isNotBlank() }?.let { id ->
                Text("微信号 $id", color = AppColors.brand, fontSize = 14.sp, modifier = Modifier.clickable {
                    clipboard.setText(AnnotatedString(id))
                    onCopy()
                })
            }
            // A pending QR url takes precedence over the published one. For example, pending P and
            // published Q makes the card show and open P, and a null pending falls back to Q.
            val qr = pendingQrUrl ?: contact.qrUrl
            if (qr != null) {
                // The expired flag changes only the label; the link still opens the QR.
                Text(if (contact.qrExpired) "群二维码(可能已失效)" else "群二维码", color = AppColors.brand, fontSize = 14.sp,
                    modifier = Modifier.clickable { onViewQr(qr) })
            } else if (contact.wechatId.isNullOrBlank()) {
                Text("还没有设置联系方式", color = AppColors.sub, fontSize = 13.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Settings needs both a callback and manage rights. A caller that passes null
                // hides the button even for managers.
                if (onOpenSettings != null && access.canManage) TextButton(onClick = onOpenSettings) { Text("去设置") }
                // Reporting needs report rights and a QR to report. Once reported, the button
                // stays visible but is disabled and shows a different label.
                if (access.canReportContact && qr != null) {
                    TextButton(onClick = onReport, enabled = !reported) { Text(if (reported) "已反馈" else "二维码失效?") }
                }
            }
        }
    }
}

/** 成员卡:人数与前几位成员,点开成员页。 */
@Composable
fun MembersCard(detail: ClubDetail, members: List<ClubMember>, onOpen: () -> Unit) {
    ClubCardSurface {
        // clickable comes before padding in the chain, so the touch area covers the padded region
        // too.
        Column(Modifier.clickable(onClick = onOpen).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The count comes from the detail card, not from the length of the members list, which
            // may be shorter.
            Text(ClubCopy.memberCount(detail.card.memberCount), color = AppColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // At most eight avatars are shown, however long the list is.
                members.take(8).forEach { m -> RemoteAvatar(m.avatarUrl, m.nickname, size = 32) }
            }
        }
    }
}

/** 留言卡:成员可在输入框留言。 */
@Composable
fun CommentsCard(
    modifier: Modifier,
    comments: List<Comment>,
    loaded: Boolean,
    canDelete: Boolean,
    onDelete: (Comment) -> Unit,
    onReport: (Comment) -> Unit,
    onReportUser: (String) -> Unit,
    onBlock: (Comment, String) -> Unit,
    commentText: MutableState<String>,
    posting: Boolean,
    onSend: () -> Unit,
) {
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = AppColors.card) {
        // The content class receives every argument and draws the body inside the surface through
        // its Content method.
        CommentsCardContent(comments, loaded, canDelete, onDelete, onReport, onReportUser, onBlock, commentText, posting, onSend).Content()
    }
}

/** 一条留言:头像、昵称、正文;菜单里删除(会长或本人)、举报留言、举报或拉黑发言人。 */
@Composable
fun ClubCommentRow(
    c: Comment,
    canDelete: Boolean,
    onDelete: (Comment) -> Unit,
    onReport: (Comment) -> Unit,
    onReportUser: (String) -> Unit,
    onBlock: (Comment, String) -> Unit,
) {
    // Each row keeps its own menu flag, so opening one row's menu does not affect the others.
    var menu by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        RemoteAvatar(c.userAvatarUrl, c.userNick, size = 32)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(c.userNick, color = AppColors.sub, fontSize = 12.sp)
            Text(c.text, color = AppColors.ink, fontSize = 14.sp)
        }
        val uid = c.userId
        // A comment with no user id is never treated as the user's own. It can still be reported,
        // but it offers no user-level entries.
        val own = uid != null && isOwnContent(uid)
        Box {
            IconButton(onClick = { menu = true }, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Filled.MoreVert, "更多", tint = AppColors.sub)
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Delete appears for managers with canDelete and for the author, and the menu
                // closes before the callback runs.
                if (canDelete || own) DropdownMenuItem(text = { Text("删除") }, onClick = { menu = false; onDelete(c) })
                // Own comments get no report or block entries. Comments by others get report, plus
                // user report and block when an id exists.
                if (!own) {
                    DropdownMenuItem(text = { Text("举报留言") }, onClick = { menu = false; onReport(c) })
                    if (uid != null) {
                        DropdownMenuItem(text = { Text("举报用户") }, onClick = { menu = false; onReportUser(uid) })
                        DropdownMenuItem(text = { Text("拉黑") }, onClick = { menu = false; onBlock(c, uid) })
                    }
                }
            }
        }
    }
}
