/*
 * Blocks a comment's author through the backend, then drops every comment by that user id from the
 * shown list and posts a toast. Any exception is passed to fail, along with the login callback and
 * state holders.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.BlockBody
import cn.galnevia.app.data.ClubDetail
import cn.galnevia.app.data.Comment

/** 拉黑评论作者,并在本地剔除该人全部评论 */
internal suspend fun blockCommentUser(
    uid: String,
    comment: Comment,
    comments: MutableState<List<Comment>>,
    notice: ClubNoticeState,
    onNeedLogin: () -> Unit,
    notFound: MutableState<Boolean>,
    detail: MutableState<ClubDetail?>,
    alert: MutableState<String?>,
) {
    try {
        Api.service.blockUser(BlockBody(uid))
        // This runs only after blockUser returns without throwing, so a failed call leaves the
        // list unchanged.
        comments.value = comments.value.filterNot { it.userId == uid }
        toast(notice, "已拉黑「${comment.userNick}」,其内容对你不再显示")
    } catch (e: Exception) {
        fail(onNeedLogin, notFound, detail, alert, e)
    }
}
