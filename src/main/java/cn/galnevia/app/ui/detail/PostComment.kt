/*
 * Reports every outcome only through the caller's MutableStates; this function only ever clears
 * posting and never sets it.
 */
package cn.galnevia.app.ui.detail

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.Comment
import cn.galnevia.app.data.PhoneGate
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.ui.common.apiErrMsg
import retrofit2.HttpException
import kotlin.coroutines.cancellation.CancellationException

// PostComment.kt —— "发送评论"流程:经 PhoneGate 发送,成功后把新评论插到列表首位并清空输入框;
//   401 时转去登录,其余失败只写 commentError;结束时总把 posting 置回 false。
suspend fun postComment(onNeedLogin: () -> Unit, d: RouteDetail, t: String, comments: MutableState<List<Comment>>, commentText: MutableState<String>, commentError: MutableState<String?>, posting: MutableState<Boolean>) {
  try {
    // Any throw here skips both updates below, so a failed send keeps the user's typed text.
    val resp = PhoneGate.guarded(block = PostCommentBlock(d, t))
    // Prepending builds a new list rather than mutating it, so state observers are notified.
    comments.value = listOf(resp) + comments.value
    commentText.value = ""
  } catch (e: HttpException) {
    // The early return still runs finally, so posting is cleared even when login is requested.
    if (e.code() == 401) { onNeedLogin(); return }
    // A null server message falls back to a generic retry hint.
    val m = e.serverErrorMessage(); commentError.value = "发送失败:" + (m ?: "请稍后重试")
  } catch (gated: PhoneGate.BindDismissed) {
    commentError.value = "发送失败:" + apiErrMsg(gated, "发布内容前请先绑定手机号")
  } catch (e: CancellationException) { throw e
  } catch (e: Exception) { commentError.value = "发送失败:网络不给力,请稍后重试" } finally { posting.value = false }
}
