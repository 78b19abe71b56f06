/*
 * Joins a club, shows a toast, reloads detail, member preview and comments through load, then
 * calls onChanged. On an exception, cancellation is rethrown. Otherwise the message is first
 * offered to joinBlocked, and it reaches fail only when joinBlocked returns false.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.ClubBackend
import cn.galnevia.app.data.ClubDetail
import cn.galnevia.app.data.ClubMember
import cn.galnevia.app.data.Comment
import cn.galnevia.app.ui.common.apiFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** 加入俱乐部,成功后重新加载详情 */
internal suspend fun joinClub(
    clubId: String,
    onChanged: () -> Unit,
    notice: ClubNoticeState,
    scope: CoroutineScope,
    detail: MutableState<ClubDetail?>,
    notFound: MutableState<Boolean>,
    failure: MutableState<String?>,
    previewMembers: MutableState<List<ClubMember>>,
    comments: MutableState<List<Comment>>,
    commentsLoaded: MutableState<Boolean>,
    onNeedLogin: () -> Unit,
    alert: MutableState<String?>,
    joining: MutableState<Boolean>,
) {
    try {
        ClubBackend.api.join(clubId)
        toast(notice, "已加入")
        load(clubId, scope, detail, notFound, failure, previewMembers, comments, commentsLoaded, notice)
        onChanged()
    } catch (e: Exception) {
        // Rethrown so that cancelling the coroutine is not turned into an error message.
        if (e is CancellationException) throw e
        val msg = apiFailure(e, fallback = "操作失败,请稍后再试")
        val blocked = joinBlocked(
            scope, notice, clubId, detail, notFound, failure,
            previewMembers, comments, commentsLoaded, msg,
        )
        if (!blocked) {
            fail(onNeedLogin, notFound, detail, alert, e, msg)
        }
    } finally {
        // Cleared whether the join succeeds, fails or is cancelled, so joining does not stay true.
        joining.value = false
    }
}
