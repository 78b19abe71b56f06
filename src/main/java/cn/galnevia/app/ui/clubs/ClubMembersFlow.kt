/*
 * Shared helpers for the members screen: error routing, application review, section titles and a
 * member row with an action menu. reviewApplication and clubMembersFail write into state holders
 * that ClubMembersScreen owns, so their changes redraw that screen directly. busyApplication acts
 * as a single lock, allowing only one approve or reject at a time.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.ClubApplicationItem
import cn.galnevia.app.data.ClubBackend
import cn.galnevia.app.data.ClubMember
import cn.galnevia.app.ui.common.ErrorKind
import cn.galnevia.app.ui.common.apiFailure
import cn.galnevia.app.ui.common.isOwnContent
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 成员页操作失败:没登录去登录,其他弹 [alert]。 */
internal fun clubMembersFail(onNeedLogin: () -> Unit, alert: MutableState<String?>, e: Exception) {
    // Cancellation is rethrown so a cancelled coroutine ends quietly and never reaches the alert.
    if (e is CancellationException) throw e
    val f = apiFailure(e, "操作失败,请稍后再试")
    // Both never-logged-in and expired-login failures open login without an alert; every other
    // failure shows its message.
    if (f.kind == ErrorKind.NEVER_LOGGED_IN || f.kind == ErrorKind.LOGIN_EXPIRED) onNeedLogin() else alert.value = f.message
}

/**
 * 审批一条入会申请:同意或拒绝后把它移出队列;同意时重拉第一页成员(新人在列)。
 * 审批进行中 [busyApplication] 为该申请 id,期间所有行禁用。
 */
internal fun reviewApplication(
    scope: CoroutineScope,
    busyApplication: MutableState<Long?>,
    clubId: String,
    applications: SnapshotStateList<ClubApplicationItem>,
    onChanged: () -> Unit,
    onNeedLogin: () -> Unit,
    pageSize: Int,
    members: SnapshotStateList<ClubMember>,
    debugConfirm: String,
    loading: MutableState<Boolean>,
    canLoadMore: MutableState<Boolean>,
    failed: MutableState<String?>,
    transferring: MutableState<ClubMember?>,
    removing: MutableState<ClubMember?>,
    applicationsFull: MutableState<Boolean>,
    canManage: Boolean,
    alert: MutableState<String?>,
    item: ClubApplicationItem,
    approve: Boolean,
) {
    // The call is ignored for non-managers and while another review is in flight, so two reviews
    // never overlap.
    if (!canManage || busyApplication.value != null) return
    // The lock is taken before launching, so a second tap in the same frame already sees it.
    busyApplication.value = item.id
    scope.launch {
        try {
            if (approve) ClubBackend.api.approve(clubId, item.id) else ClubBackend.api.reject(clubId, item.id)
            // The application leaves the queue only after the server call succeeds; on failure it
            // stays listed.
            applications.removeAll { it.id == item.id }
            if (approve) {
                // Approval reloads only the first page, which replaces any later pages already
                // loaded and recomputes canLoadMore from that page.
                val page = ClubBackend.api.members(clubId, pageSize, 0)
                members.clear()
                members.addAll(page)
                canLoadMore.value = page.size == pageSize
                failed.value = null
            }
            onChanged()
        } catch (e: Exception) {
            clubMembersFail(onNeedLogin, alert, e)
        } finally {
            // The lock is released in finally, so failures and cancellation also re-enable the
            // rows.
            busyApplication.value = null
        }
    }
}

/** 拒绝按钮的文字。 */
@Composable
internal fun RejectButtonLabel() = Text("拒绝", color = AppColors.dangerDeep)

/** 「入会申请」分组标题。 */
internal fun applicationsTitleContent(): @Composable LazyItemScope.() -> Unit = { SectionTitle("入会申请") }

/** 「成员」分组标题。 */
internal fun membersTitleContent(): @Composable LazyItemScope.() -> Unit = { SectionTitle("成员") }

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = AppColors.sub, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
}

/**
 * 成员管理行:成员信息,右侧菜单里会长可转让、移出;对别人可举报、拉黑。
 */
@Composable
internal fun MemberManageRow(
    member: ClubMember,
    canManage: Boolean,
    onTransfer: () -> Unit,
    onRemove: () -> Unit,
    onReport: () -> Unit,
    onContact: () -> Unit,
) {
    // Each row keeps its own menu-open flag, so opening one row's menu does not affect the others.
    var menu by remember { mutableStateOf(false) }
    val self = isOwnContent(member.userId)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Column(Modifier.weight(1f)) { ClubMemberRow(member) }
        // The user's own row has no menu at all.
        if (self) return@Row
        Box {
            IconButton(onClick = { menu = true }) { Icon(Icons.Filled.MoreVert, "更多", tint = AppColors.sub) }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Transfer and remove appear only for managers, and never on the owner's row;
                // report and block appear on every other member's row.
                if (canManage && !member.isOwner) {
                    DropdownMenuItem(text = { Text("转让会长") }, onClick = { menu = false; onTransfer() })
                    DropdownMenuItem(text = { Text("移出俱乐部", color = AppColors.danger) }, onClick = { menu = false; onRemove() })
                }
                DropdownMenuItem(text = { Text("举报") }, onClick = { menu = false; onReport() })
                DropdownMenuItem(text = { Text("拉黑") }, onClick = { menu = false; onContact() })
            }
        }
    }
}
