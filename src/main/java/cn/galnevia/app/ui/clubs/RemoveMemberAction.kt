/*
 * When invoked, stores this member in removing, marking it as the pending removal. Nothing else
 * happens here.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.ClubMember

internal class RemoveMemberAction(private val member: ClubMember, private val removing: MutableState<ClubMember?>) : () -> Unit {
    override fun invoke() {
        removing.value = member
    }
}
