/*
 * Renders the membership screen as sheet content, reading the current membership and paid status
 * from MembershipStore on each composition and passing a callback that hides the sheet.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.galnevia.app.data.MembershipStore
import cn.galnevia.app.ui.me.MembershipScreen

private class MembershipSheetContent(private val showMember: MutableState<Boolean>) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        val membership = MembershipStore.membership
        val paid = MembershipStore.isPaid()
        // Keyed on the state holder, so the same callback instance survives recompositions until a
        // different holder is passed.
        val function = remember(showMember) { { -> showMember.value = false } }
        MembershipScreen(membership, paid, function)
    }
}
