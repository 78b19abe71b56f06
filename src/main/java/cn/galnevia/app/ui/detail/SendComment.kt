/*
 * Posts text as a comment on the route under the stored nickname and returns the comment the
 * service sends back. Failures reach the caller, unlike in loadComments.
 */
package cn.galnevia.app.ui.detail

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.Comment
import cn.galnevia.app.data.CommentBody
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RouteDetail

internal suspend fun sendComment(
    detail: RouteDetail,
    text: String,
): Comment {
    return Api.service.postComment(
        detail.id,
        CommentBody(nickname = ProfileStore.nickname, text = text),
    )
}
