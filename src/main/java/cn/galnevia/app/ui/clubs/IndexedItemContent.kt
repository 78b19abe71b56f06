/*
 * Renders one row of a lazily shown application list. It takes the item at the given index and
 * draws a divider above every row except the first. It then passes approve and reject callbacks
 * into ClubApplicationRow. Approval calls reviewApplication directly with the shared list, paging
 * and dialog state. Rejection only stores the item in rejecting, so a confirmation step can be
 * driven by whoever observes that state.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import cn.galnevia.app.data.ClubApplicationItem
import cn.galnevia.app.data.ClubMember
import cn.galnevia.app.ui.theme.AppColors

import kotlinx.coroutines.CoroutineScope

internal class IndexedItemContent(
    private val items: List<ClubApplicationItem>,
    private val scope: CoroutineScope,
    private val clubId: String,
    private val applications: SnapshotStateList<ClubApplicationItem>,
    private val members: SnapshotStateList<ClubMember>,
    private val debugConfirm: String,
    private val onChanged: () -> Unit,
    private val canManage: Boolean,
    private val onNeedLogin: () -> Unit,
    private val busyApplication: MutableState<Long?>,
    private val pageSize: Int,
    private val loading: MutableState<Boolean>,
    private val canLoadMore: MutableState<Boolean>,
    private val failed: MutableState<String?>,
    private val transferring: MutableState<ClubMember?>,
    private val removing: MutableState<ClubMember?>,
    private val applicationsFull: MutableState<Boolean>,
    private val alert: MutableState<String?>,
    private val rejecting: MutableState<ClubApplicationItem?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    // 申请列表的一行:行间分隔线 + 审批行(同意/拒绝)。
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        if (index > 0) HorizontalDivider(color = AppColors.line)
        // If any application is under review, the buttons on every row are disabled, not just on
        // the row being processed.
        val busy = busyApplication.value != null
        val onApprove = remember(scope, clubId, applications, members, debugConfirm, onChanged, canManage, onNeedLogin, item) { { reviewApplication(scope, busyApplication, clubId, applications, onChanged, onNeedLogin, pageSize, members, debugConfirm, loading, canLoadMore, failed, transferring, removing, applicationsFull, canManage, alert, item, approve = true) } }
        // The busy check runs at tap time rather than using the captured busy flag. This means a
        // review that started after this composition still blocks the reject.
        val onReject = remember(item) { { if (busyApplication.value == null) rejecting.value = item } }
        ClubApplicationRow(item = item, busy = busy, onApprove = onApprove, onReject = onReject)
    }
}
