/*
 * Blocks a user via the API and, on success, strips that user's comments and check-ins from the
 * shared list states, then reloads check-ins; a toast reports the outcome.
 */
package cn.galnevia.app.ui.detail

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.BlockBody
import cn.galnevia.app.data.Checkin
import cn.galnevia.app.data.Comment
import cn.galnevia.app.data.RouteDetail

/** 拉黑作者:成功后即时在本地剪掉其在本路线上的全部评论与打卡行,再重拉打卡列表;结果以 Toast 提示。 */
internal suspend fun blockAuthor(
    detail: RouteDetail, context: Context, nick: String, uid: String,
    comments: MutableState<List<Comment>>,
    checkins: MutableState<List<Checkin>>,
) {
    // Any thrown exception counts as failure, so ok is false.
    val ok = runCatching { Api.service.blockUser(BlockBody(uid)); true }.getOrDefault(false)
    if (ok) {
        comments.value = comments.value.filter { it.userId != uid }
        checkins.value = checkins.value.filter { it.userId != uid }
        // A null reload keeps the locally filtered list.
        loadCheckins(detail.id)?.let { checkins.value = it }   // 重拉打卡列表
    }
    Toast.makeText(
        context, if (ok) "已拉黑「$nick」,其内容对你不再显示" else "操作失败,请稍后再试",
        Toast.LENGTH_SHORT,
    ).show()
}
