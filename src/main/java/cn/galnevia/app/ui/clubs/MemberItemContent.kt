/*
 * Builds the content of each member row as a LazyItemScope lambda that takes a row index. It looks
 * up the member, draws a divider above every row but the first, and creates four action handlers
 * remembered per member. It then passes these handlers and canManage to MemberManageRow.
 */
package cn.galnevia.app.ui.clubs

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cn.galnevia.app.data.ClubMember
import cn.galnevia.app.ui.theme.AppColors

import kotlinx.coroutines.CoroutineScope

/**
 * transfer and remove are keyed only on member. report also depends on onNeedLogin. contact
 * depends on onNeedLogin, scope, member and ctx. The state holders are not keys, so the remembered
 * instance is kept while only those holders change.
 */
internal fun MemberItemContent(
    items: List<ClubMember>,
    canManage: Boolean,
    onNeedLogin: () -> Unit,
    scope: CoroutineScope,
    ctx: Context,
    transferring: MutableState<ClubMember?>,
    removing: MutableState<ClubMember?>,
    reporting: MutableState<String?>,
    alert: MutableState<String?>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val member = items[index]
    if (index > 0) HorizontalDivider(color = AppColors.line)
    val transfer = remember(member) { TransferMemberAction(member, transferring) }
    val remove = remember(member) { RemoveMemberAction(member, removing) }
    val report = remember(member, onNeedLogin) { ReportMemberAction(member, onNeedLogin, reporting) }
    val contact = remember(onNeedLogin, scope, member, ctx) {
        // The handler given to MemberManageRow as onContact is a BlockMemberAction, built with the
        // scope, ctx and alert holder.
        BlockMemberAction(onNeedLogin, scope, member, ctx, alert)
    }
    MemberManageRow(
        member = member,
        canManage = canManage,
        onTransfer = transfer,
        onRemove = remove,
        onReport = report,
        onContact = contact
    )
}
