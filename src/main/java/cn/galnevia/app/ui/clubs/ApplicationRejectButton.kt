/*
 * Builds the click handler and button for rejecting a single club application. The returned
 * composable lambda remembers a handler that clears the pending-rejection state and then calls
 * reviewApplication with approve = false. The shared list and state holders are handed on as they
 * are, so the review step updates the same lists and flags that the rest of the clubs screen
 * reads.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import cn.galnevia.app.data.ClubApplicationItem
import cn.galnevia.app.data.ClubMember

import kotlinx.coroutines.CoroutineScope

/**
 * The handler is remembered with scope, clubId, both lists, debugConfirm, the two callbacks,
 * canManage and item as keys, so it is rebuilt only when one of these changes. The MutableState
 * holders are passed by reference, so the handler writes through them when clicked.
 */
internal fun ApplicationRejectButton(
    scope: CoroutineScope,
    clubId: String,
    applications: SnapshotStateList<ClubApplicationItem>,
    members: SnapshotStateList<ClubMember>,
    debugConfirm: String,
    onChanged: () -> Unit,
    canManage: Boolean,
    onNeedLogin: () -> Unit,
    item: ClubApplicationItem,
    rejecting: MutableState<ClubApplicationItem?>,
    busyApplication: MutableState<Long?>,
    pageSize: Int,
    loading: MutableState<Boolean>,
    canLoadMore: MutableState<Boolean>,
    failed: MutableState<String?>,
    transferring: MutableState<ClubMember?>,
    removing: MutableState<ClubMember?>,
    applicationsFull: MutableState<Boolean>,
    alert: MutableState<String?>
): @Composable () -> Unit = {
    val onReject = remember(
        scope, clubId, applications, members, debugConfirm, onChanged,
        canManage, onNeedLogin, item
    ) {
        {
            // The holder is cleared before the review begins, so anything that reads rejecting
            // sees no pending rejection while the request runs.
            rejecting.value = null
            // approve = false picks the rejection path. The same holders that go into approval
            // (busyApplication, loading, canLoadMore, failed and the rest) are passed here.
            reviewApplication(
                scope = scope,
                busyApplication = busyApplication,
                clubId = clubId,
                applications = applications,
                onChanged = onChanged,
                onNeedLogin = onNeedLogin,
                pageSize = pageSize,
                members = members,
                debugConfirm = debugConfirm,
                loading = loading,
                canLoadMore = canLoadMore,
                failed = failed,
                transferring = transferring,
                removing = removing,
                applicationsFull = applicationsFull,
                canManage = canManage,
                alert = alert,
                item = item,
                approve = false
            )
        }
    }
    TextButton(onClick = onReject) {
        RejectButtonLabel()
    }
}
