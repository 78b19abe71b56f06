/*
 * Reports one comment with the given reason code and the stored nickname, removes it from the
 * shared comments state on success, then shows a toast saying whether the report went through.
 */
package cn.galnevia.app.ui.rides

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.Comment
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.ReportBody

private class ReportCommentAction(
    private val canned: List<Comment>?,
    private val ctx: Context,
    private val comment: Comment,
    private val code: String,
    private val comments: MutableState<List<Comment>>,
) {
    suspend operator fun invoke() {
        // With canned comments the report counts as successful without contacting the server.
        val success = if (canned != null) true else runCatching {
            Api.service.reportComment(
                comment.id,
                ReportBody(
                    reason = code,
                    nickname = ProfileStore.nickname,
                ),
            )
        }.isSuccess
        if (success) {
            // Drops every entry with the reported id; for example, ids [1,2,1] reported with id 1
            // leave [2].
            comments.value = comments.value.filterNot { it.id == comment.id }
        }
        Toast.makeText(ctx, if (success) "已收到举报,感谢反馈" else "举报失败,请稍后再试",
            Toast.LENGTH_SHORT).show()
    }
}
