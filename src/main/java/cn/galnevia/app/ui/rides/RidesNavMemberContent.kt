/*
 * Reads the current membership and paid status from MembershipStore on each composition and feeds
 * them to MembershipScreen.
 */
package cn.galnevia.app.ui.rides

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.ui.me.MembershipScreen

import kotlinx.coroutines.CoroutineScope

/**
 * Shows the membership screen from the Rides tab; closing it goes through [closeMember].
 */
@Composable
internal fun RidesNavMemberContent(
    memberScope: CoroutineScope,
    stack: SnapshotStateList<RidesRoute>,
    showMember: MutableState<Boolean>,
    memberThenCreate: MutableState<Boolean>,
    closeMember: (
        CoroutineScope,
        MutableState<Boolean>,
        MutableState<Boolean>,
        SnapshotStateList<RidesRoute>,
    ) -> Unit,
) {
    // The close lambda passes memberScope, both flags and the route stack unchanged, so
    // closeMember alone decides how showMember, memberThenCreate and the stack change.
    MembershipScreen(
        MembershipStore.membership,
        MembershipStore.isPaid(),
        { closeMember(memberScope, showMember, memberThenCreate, stack) },
    )
}
