/*
 * Fills the club members screen as a LazyColumn. ClubMembersLazyContent returns a composable
 * lambda that remembers a LazyListScope builder. populateMemberList then emits an optional
 * applications section followed by the member rows. Every list and state holder is passed down
 * unchanged to the row builders, so each row reads and writes the same shared state. Rows are
 * keyed by application id or member userId, which keeps each row tied to its item when the lists
 * shift.
 */
package cn.galnevia.app.ui.clubs

import android.content.Context

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.ClubApplicationItem
import cn.galnevia.app.data.ClubMember

import kotlinx.coroutines.CoroutineScope

/**
 * The builder is remembered with the two lists, scope, clubId, debugConfirm, the callbacks,
 * canManage and ctx as keys. The column fills the width and has 14dp horizontal and 4dp vertical
 * padding.
 */
internal fun ClubMembersLazyContent(
    listState: LazyListState,
    applications: SnapshotStateList<ClubApplicationItem>,
    scope: CoroutineScope,
    clubId: String,
    members: SnapshotStateList<ClubMember>,
    debugConfirm: String,
    onChanged: () -> Unit,
    canManage: Boolean,
    onNeedLogin: () -> Unit,
    ctx: Context,
    busyApplication: MutableState<Long?>,
    pageSize: Int,
    loading: MutableState<Boolean>,
    canLoadMore: MutableState<Boolean>,
    failed: MutableState<String?>,
    transferring: MutableState<ClubMember?>,
    removing: MutableState<ClubMember?>,
    applicationsFull: MutableState<Boolean>,
    alert: MutableState<String?>,
    rejecting: MutableState<ClubApplicationItem?>,
    reporting: MutableState<String?>
): @Composable () -> Unit = {
    val modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp)
    val state = listState
    val content: LazyListScope.() -> Unit = remember(
        applications, scope, clubId, members, debugConfirm, onChanged,
        canManage, onNeedLogin, ctx
    ) {
        {
            // Inside the builder lambda, this is the LazyListScope receiver. It is passed on
            // explicitly as lazyListScope.
            populateMemberList(
                applications = applications,
                members = members,
                scope = scope,
                clubId = clubId,
                debugConfirm = debugConfirm,
                onChanged = onChanged,
                canManage = canManage,
                onNeedLogin = onNeedLogin,
                busyApplication = busyApplication,
                pageSize = pageSize,
                loading = loading,
                canLoadMore = canLoadMore,
                failed = failed,
                transferring = transferring,
                removing = removing,
                applicationsFull = applicationsFull,
                alert = alert,
                rejecting = rejecting,
                ctx = ctx,
                reporting = reporting,
                lazyListScope = this
            )
        }
    }
    LazyColumn(modifier, state, content = content)
}

/**
 * Adds items to lazyListScope in a fixed order: applications title, application rows and members
 * title, then the member rows.
 */
private fun populateMemberList(
    applications: SnapshotStateList<ClubApplicationItem>,
    members: SnapshotStateList<ClubMember>,
    scope: CoroutineScope,
    clubId: String,
    debugConfirm: String,
    onChanged: () -> Unit,
    canManage: Boolean,
    onNeedLogin: () -> Unit,
    busyApplication: MutableState<Long?>,
    pageSize: Int,
    loading: MutableState<Boolean>,
    canLoadMore: MutableState<Boolean>,
    failed: MutableState<String?>,
    transferring: MutableState<ClubMember?>,
    removing: MutableState<ClubMember?>,
    applicationsFull: MutableState<Boolean>,
    alert: MutableState<String?>,
    rejecting: MutableState<ClubApplicationItem?>,
    ctx: Context,
    reporting: MutableState<String?>,
    lazyListScope: LazyListScope
) {
    // The titles appear only when there is at least one application. With 0 applications and 3
    // members the column holds 3 items. With 2 applications and 3 members it holds 1 + 2 + 1 + 3 =
    // 7 items.
    if (applications.isNotEmpty()) {
        lazyListScope.item(
            key = "applications-title",
            content = applicationsTitleContent()
        )
        // The key and content lambdas index into this list by position, so count and indices come
        // from the same list.
        val list: List<ClubApplicationItem> = applications
        // Each key is "application-" plus the id, which keeps these keys apart from the two title
        // keys. contentType reads the element but returns null, so every application row has the
        // default content type. The item content is built by IndexedItemContent and then applied
        // to the item scope and index.
        lazyListScope.items(
            count = list.size,
            key = { "application-${list[it].id}" },
            contentType = { list[it]; null },
            itemContent = { i -> IndexedItemContent(
                items = list,
                scope = scope,
                clubId = clubId,
                applications = applications,
                members = members,
                debugConfirm = debugConfirm,
                onChanged = onChanged,
                canManage = canManage,
                onNeedLogin = onNeedLogin,
                busyApplication = busyApplication,
                pageSize = pageSize,
                loading = loading,
                canLoadMore = canLoadMore,
                failed = failed,
                transferring = transferring,
                removing = removing,
                applicationsFull = applicationsFull,
                alert = alert,
                rejecting = rejecting
            )(this, i) }
        )
        // The members title is added only inside this branch. Without applications, member rows
        // start without a header.
        lazyListScope.item(
            key = "members-title",
            content = membersTitleContent()
        )
    }
    // Member rows are keyed by userId. LazyColumn rejects duplicate keys, so userId must be unique
    // within the list.
    val list: List<ClubMember> = members
    lazyListScope.items(
        count = list.size,
        key = { list[it].userId },
        contentType = MemberContentType(list),
        itemContent = MemberItemContent(
            items = list,
            canManage = canManage,
            onNeedLogin = onNeedLogin,
            scope = scope,
            ctx = ctx,
            transferring = transferring,
            removing = removing,
            reporting = reporting,
            alert = alert
        )
    )
}
