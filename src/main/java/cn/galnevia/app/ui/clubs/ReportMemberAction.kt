/*
 * Starts a report on a member by writing the member's userId, not the member object, into
 * reporting. If logged out, it calls onNeedLogin and leaves reporting unchanged.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.ClubMember
import cn.galnevia.app.data.ProfileStore

internal class ReportMemberAction(
    private val member: ClubMember,
    private val onNeedLogin: () -> Unit,
    private val reporting: MutableState<String?>,
) : () -> Unit {
    // 未登录时先引导登录,已登录才打开举报弹窗。
    override fun invoke() {
        if (ProfileStore.isLoggedIn()) reporting.value = member.userId else onNeedLogin()
    }
}
