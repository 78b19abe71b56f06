/*
 * Fetches a route's comments by its id and stores them in the given state, replacing any earlier
 * list with an empty one if the request fails.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.Comment
import cn.galnevia.app.data.RouteDetail

internal suspend fun loadComments(
    detail: RouteDetail,
    comments: MutableState<List<Comment>>,
) {
    comments.value = runCatching { Api.service.comments(detail.id).items }.getOrDefault(emptyList())
}
