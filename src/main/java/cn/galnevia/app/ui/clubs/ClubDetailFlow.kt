/*
 * Holds the detail screen's loading and action helpers, which all work on MutableState holders
 * owned by the screen. load fetches the detail first. When the fetch succeeds, it launches two
 * independent follow-up fetches in the given scope, one for the member preview and one for
 * comments. fail and joinBlocked map API errors to login, a not-found state, an alert, or a notice
 * followed by a silent reload. The other helpers record a contact report, put a posted comment at
 * the head of the list and wrap reads and writes of the state.
 */
package cn.galnevia.app.ui.clubs

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.ClubAccess
import cn.galnevia.app.data.ClubBackend
import cn.galnevia.app.data.ClubContactReportStore
import cn.galnevia.app.data.ClubDetail
import cn.galnevia.app.data.ClubMember
import cn.galnevia.app.data.Comment
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.ui.common.ErrorKind
import cn.galnevia.app.ui.common.apiFailure
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.Instant

/** 详情页顶部提示条。 */
internal fun toast(notice: ClubNoticeState, msg: String) = notice.show(msg)

/** 系统 Toast。 */
internal fun Context.toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

/** 未登录时去登录,已登录才执行 [action]。 */
internal fun guardLogin(onNeedLogin: () -> Unit, action: () -> Unit) {
    // The login state is read when this is called, so a callback built before login still checks
    // the current state.
    if (ProfileStore.isLoggedIn) action() else onNeedLogin()
}

/**
 * 拉详情;拿到后在 [scope] 里补成员预览与留言。俱乐部不存在(404)时标 [notFound];
 * 其他失败:首次加载写 [failure],[silent] 的刷新只给提示,已显示的内容不动。
 */
internal suspend fun load(
    clubId: String,
    scope: CoroutineScope,
    detail: MutableState<ClubDetail?>,
    notFound: MutableState<Boolean>,
    failure: MutableState<String?>,
    previewMembers: MutableState<List<ClubMember>>,
    comments: MutableState<List<Comment>>,
    commentsLoaded: MutableState<Boolean>,
    notice: ClubNoticeState,
    silent: Boolean = false,
) {
    val d = try {
        ClubBackend.api.detail(clubId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val f = apiFailure(e, "加载失败,请稍后再试")
        // A 404 clears the detail and sets notFound even during a silent refresh. A silent refresh
        // that already has content keeps it and only shows a notice. Every other case stores the
        // message as the page failure.
        if (f.status == 404) { notFound.value = true; detail.value = null }
        else if (silent && detail.value != null) toast(notice, f.message)
        else failure.value = f.message
        // On failure, the preview and comment lists keep their current values.
        return
    }
    detail.value = d
    // Success clears any earlier not-found flag and failure message.
    notFound.value = false
    failure.value = null
    // Access is recomputed from the fresh detail, and it decides which follow-up fetches run.
    val access = ClubAccess.of(d)
    scope.launch {
        // A failed fetch keeps the previous preview list. Without member access the list is
        // emptied, so a former member's preview does not linger.
        previewMembers.value = if (access.showMembers) runCatching { ClubBackend.api.members(clubId, 8, 0) }.getOrDefault(previewMembers.value) else emptyList()
    }
    scope.launch {
        // Comments stay as they are on failure or without access, but commentsLoaded is set to
        // true in every case once this coroutine finishes.
        if (access.showComments) runCatching { ClubBackend.api.comments(clubId) }.onSuccess { comments.value = it }
        commentsLoaded.value = true
    }
}

/**
 * 操作失败的统一处理:没登录去登录;俱乐部已不在标 [notFound];其他弹 [alert]。
 */
internal fun fail(
    onNeedLogin: () -> Unit,
    notFound: MutableState<Boolean>,
    detail: MutableState<ClubDetail?>,
    alert: MutableState<String?>,
    e: Exception,
    msg: ApiFailure = apiFailure(e, "操作失败,请稍后再试"),
) {
    // The checks run in order: login errors first, then a 404, which marks the club gone, and
    // anything else becomes an alert.
    when {
        msg.kind == ErrorKind.NEVER_LOGGED_IN || msg.kind == ErrorKind.LOGIN_EXPIRED -> onNeedLogin()
        msg.status == 404 -> { notFound.value = true; detail.value = null }
        else -> alert.value = msg.message
    }
}

/**
 * 加入/申请/撤回被俱乐部规则挡下(加入方式或条件刚改过):提示原因并重新加载,按钮随之更新。
 * 返回 true 表示已处理。
 */
internal suspend fun joinBlocked(
    scope: CoroutineScope,
    notice: ClubNoticeState,
    clubId: String,
    detail: MutableState<ClubDetail?>,
    notFound: MutableState<Boolean>,
    failure: MutableState<String?>,
    previewMembers: MutableState<List<ClubMember>>,
    comments: MutableState<List<Comment>>,
    commentsLoaded: MutableState<Boolean>,
    msg: ApiFailure,
): Boolean {
    // Only a 409 status or a REFUSED kind counts as blocked. Any other failure returns false, so
    // the caller handles it itself.
    if (msg.status != 409 && msg.kind != ErrorKind.REFUSED) return false
    toast(notice, msg.message)
    // The reload is silent, so a failed reload keeps the content that is already shown and only
    // adds a notice.
    load(clubId, scope, detail, notFound, failure, previewMembers, comments, commentsLoaded, notice, silent = true)
    return true
}

// Read and write helpers for the detail screen's state holders.
internal fun clubComments(comments: MutableState<List<Comment>>): List<Comment> = comments.value
internal fun setClubComments(comments: MutableState<List<Comment>>, value: List<Comment>) { comments.value = value }
internal fun clubCommentsLoaded(commentsLoaded: MutableState<Boolean>): Boolean = commentsLoaded.value
internal fun setDeletingComment(deletingComment: MutableState<Comment?>, value: Comment?) { deletingComment.value = value }

/** 删除留言确认按钮的文字。 */
internal fun deleteCommentLabel(): @Composable RowScope.() -> Unit = { Text("删除", color = AppColors.danger) }

/** [toast] 的接收者形态。 */
@JvmName("toastOn")
internal fun ClubNoticeState.toast(msg: String) = show(msg)

/** 记下「已反馈二维码失效」(按账号与俱乐部存),卡片随即显示已反馈。 */
internal fun markContactReported(ctx: Context, clubId: String, contactReportedAt: MutableState<Instant?>) {
    // The same instant is both saved to the store and put into state, so the card and the stored
    // record agree.
    val now = Instant.now()
    ClubContactReportStore.mark(ctx, ProfileStore.accountId, clubId, now)
    contactReportedAt.value = now
}

/** 发留言(需绑手机的答复经 PhoneGate);发出后排到列表最前。成功返回 true。 */
internal suspend fun postClubComment(
    clubId: String,
    text: String,
    key: String,
    comments: MutableState<List<Comment>>,
    onNeedLogin: () -> Unit,
    notFound: MutableState<Boolean>,
    detail: MutableState<ClubDetail?>,
    alert: MutableState<String?>
): Boolean = try {
    val posted = ClubBackend.api.postComment(clubId, text, key)
    // The posted comment goes in front of the current list, and the list is not fetched again.
    comments.value = listOf(posted) + comments.value
    true
} catch (e: Exception) {
    // Cancellation is rethrown before any error handling, so a cancelled post shows no alert.
    if (e is CancellationException) throw e
    // After the shared failure handling, false tells the caller that the post did not go through.
    fail(onNeedLogin, notFound, detail, alert, e)
    false
}
