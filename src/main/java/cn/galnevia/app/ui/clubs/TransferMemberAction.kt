/*
 * When invoked, stores this member in transferring, marking it as the member whose transfer is
 * pending. It sends no request itself.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.ClubMember

internal class TransferMemberAction(private val member: ClubMember, private val transferring: MutableState<ClubMember?>) : () -> Unit {
    override fun invoke() {
        transferring.value = member
    }
}
