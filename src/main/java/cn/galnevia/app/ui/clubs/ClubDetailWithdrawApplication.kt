/*
 * Withdraws the user's join application for a club, then reloads the club detail into the shared
 * Compose state holders. Errors are first offered to joinBlocked, and only go to fail if
 * joinBlocked returns false.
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

/** 撤回加入申请:成功后重新加载详情,失败走统一处理。 */
internal suspend fun withdrawApplication(
    clubId: String,
    scope: CoroutineScope,
    detail: MutableState<ClubDetail?>,
    notFound: MutableState<Boolean>,
    failure: MutableState<String?>,
    previewMembers: MutableState<List<ClubMember>>,
    comments: MutableState<List<Comment>>,
    commentsLoaded: MutableState<Boolean>,
    feedback: ClubNoticeState,
    onNeedLogin: () -> Unit,
    pendingAlert: MutableState<String?>,
    withdrawing: MutableState<Boolean>,
) {
    try {
        ClubBackend.api.withdrawApplication(clubId)
        // The reload runs only after the withdraw call returns, and an exception from the reload
        // goes through the same catch as a failed withdraw.
        load(clubId, scope, detail, notFound, failure, previewMembers, comments, commentsLoaded, feedback)
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as a failure.
        if (error is CancellationException) throw error
        val apiFailure = apiFailure(error, "操作失败,请稍后再试")
        if (!joinBlocked(scope, feedback, clubId, detail, notFound, failure, previewMembers, comments, commentsLoaded, apiFailure)) {
            fail(onNeedLogin, notFound, detail, pendingAlert, error, apiFailure)
        }
    } finally {
        // This runs on success, failure and cancellation alike, so the withdrawing flag never
        // stays true after the call ends.
        withdrawing.value = false
    }
}
