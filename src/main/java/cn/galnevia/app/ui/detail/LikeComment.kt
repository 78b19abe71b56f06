/*
 * Likes one comment under the stored profile nickname, then swaps in a fresh list so observers of
 * the shared state see the change.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.Comment
import cn.galnevia.app.data.LikeBody
import cn.galnevia.app.data.ProfileStore

// LikeComment.kt —— "评论点赞"流程。成功时用服务端返回的点赞数更新该条评论并标为已赞;失败时不做任何改动。
suspend fun likeComment(c: Comment, comments: MutableState<List<Comment>>) {
  // Only the entry whose id matches changes; likedByMe is set locally rather than read from the
  // response.
  runCatching { Api.service.likeComment(c.id, LikeBody(ProfileStore.nickname)) }.onSuccess { resp ->
    comments.value = comments.value.map { if (it.id == c.id) it.copy(likeCount = resp.likeCount, likedByMe = true) else it }
  }
}
