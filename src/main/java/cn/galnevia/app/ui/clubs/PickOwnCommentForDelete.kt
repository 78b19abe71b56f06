/*
 * Once comments are loaded, waits 1200 ms and marks the first comment whose userId passes
 * isOwnContent as pending deletion.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.Comment
import cn.galnevia.app.ui.common.isOwnContent
import kotlinx.coroutines.delay

/** 评论加载后挑选第一条自己发的评论，设为待删除评论 */
internal suspend fun pickOwnCommentForDelete(
    commentsLoaded: MutableState<Boolean>,
    comments: MutableState<List<Comment>>,
    deletingComment: MutableState<Comment?>
){
    if (!clubCommentsLoaded(commentsLoaded)) return
    delay(1200)
    // If no comment matches, firstOrNull gives null and the pending comment is cleared.
    setDeletingComment(deletingComment, clubComments(comments).firstOrNull { isOwnContent(it.userId) })
}
