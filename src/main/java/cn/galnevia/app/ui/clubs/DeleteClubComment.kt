/*
 * Deletes one comment on the server, then removes it from the local comment list and shows a
 * toast; any exception goes to fail instead.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.ClubBackend
import cn.galnevia.app.data.ClubDetail
import cn.galnevia.app.data.Comment

internal suspend fun deleteClubComment(
    clubId: String,
    target: Comment,
    comments: MutableState<List<Comment>>,
    notice: ClubNoticeState,
    onNeedLogin: () -> Unit,
    notFound: MutableState<Boolean>,
    detail: MutableState<ClubDetail?>,
    alert: MutableState<String?>
){
    try {
        ClubBackend.api.deleteComment(clubId, target.id)            // 删除服务器端该评论
        // The list is filtered only after the server call returns without throwing, so on error it
        // stays as it was; every entry with the target's id is removed.
        val remaining = clubComments(comments).filter { it.id != target.id }  // 从本地列表移除
        setClubComments(comments, remaining)
        toast(notice, "已删除")
    } catch (e: Exception) {
        fail(onNeedLogin, notFound, detail, alert, e)
    }
}
