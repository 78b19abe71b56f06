/*
 * Sends a report on a comment with a reason code and the stored nickname. On success it removes
 * that comment from the shown list. A toast reports either outcome.
 */
package cn.galnevia.app.ui.detail

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.Comment
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.ReportBody

internal suspend fun reportComment(
    context: Context,
    comment: Comment,
    code: String,
    comments: MutableState<List<Comment>>,
) {
    runCatching {
        Api.service.reportComment(
            id = comment.id,
            body = ReportBody(reason = code, nickname = ProfileStore.nickname),
        )
    }.onSuccess {
        // Entries are matched by id, so every entry with that id is removed.
        comments.value = comments.value.filterNot { it.id == comment.id }
    }.also {
        Toast.makeText(
            context,
            if (it.isSuccess) "已收到举报,感谢反馈" else "举报失败,请稍后再试",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
