/*
 * Renders the confirm button for deleting a comment: a click clears the pending comment and starts
 * deleteClubComment in the given scope.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.galnevia.app.data.ClubDetail
import cn.galnevia.app.data.Comment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 确认删除按钮：清空待删除评论，并在协程中删除目标评论 */
@Composable
internal fun DeleteCommentButton(
    scope: CoroutineScope,
    clubId: String,
    target: Comment,
    comments: MutableState<List<Comment>>,
    notice: ClubNoticeState,
    onNeedLogin: () -> Unit,
    notFound: MutableState<Boolean>,
    detail: MutableState<ClubDetail?>,
    deletingComment: MutableState<Comment?>,
    alert: MutableState<String?>
){
    // Keyed on the listed arguments, so the same lambda is reused across recompositions until one
    // of them changes.
    val onClick: () -> Unit = remember(
        scope,
        clubId,
        target,
        comments,
        notice,
        onNeedLogin,
        notFound,
        detail
    ) {
        {
            // The pending comment is cleared before the launch, so the click handler returns at
            // once while the deletion runs in its own coroutine.
            setDeletingComment(deletingComment, null)
            scope.launch {
                deleteClubComment(clubId, target, comments, notice, onNeedLogin, notFound, detail, alert)
            }
        }
    }
    TextButton(onClick = onClick, content = deleteCommentLabel())
}
