/*
 * Blocks a club member when invoked. It checks login first, then calls the block endpoint in the
 * given coroutine scope. Success shows a toast with the member's nickname, and any failure goes to
 * clubMembersFail.
 */
package cn.galnevia.app.ui.clubs

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.BlockBody
import cn.galnevia.app.data.ClubMember
import cn.galnevia.app.data.ProfileStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 拉黑同社成员;未登录时先引导登录。
internal class BlockMemberAction(
    private val onNeedLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val member: ClubMember,
    private val context: Context,
    private val alert: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The early return means no coroutine is launched and no request is sent while logged out.
        if (!ProfileStore.isLoggedIn()) { onNeedLogin(); return }
        scope.launch {
            try {
                Api.service.blockUser(BlockBody(member.userId))
                Toast.makeText(context, "已拉黑「${member.nickname}」,其内容对你不再显示", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // The toast appears only if blockUser returns without throwing. Any exception is
                // passed on together with onNeedLogin and alert.
                clubMembersFail(onNeedLogin, alert, e)
            }
        }
    }
}
