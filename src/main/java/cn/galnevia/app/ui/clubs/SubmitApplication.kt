/*
 * Sends a club join application and refreshes the club screen afterwards. On failure,
 * ClubJoin.react maps the parsed status and code to one reaction. Success and both refresh
 * reactions call load with the same state holders. Every reaction except Inline closes the apply
 * form by setting applying to false. Inline keeps the form open and puts the message in
 * applyError.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.ClubBackend
import cn.galnevia.app.data.ClubDetail
import cn.galnevia.app.data.ClubJoin
import cn.galnevia.app.data.ClubJoinReaction
import cn.galnevia.app.data.ClubMember
import cn.galnevia.app.data.Comment
import cn.galnevia.app.ui.common.apiFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Submits the application with the trimmed message, then reloads the club. */
internal suspend fun submitApplication(
    clubId: String,
    onNeedLogin: () -> Unit,
    applyMessage: MutableState<String>,
    applying: MutableState<Boolean>,
    scope: CoroutineScope,
    detail: MutableState<ClubDetail?>,
    notFound: MutableState<Boolean>,
    failure: MutableState<String?>,
    previewMembers: MutableState<List<ClubMember>>,
    comments: MutableState<List<Comment>>,
    commentsLoaded: MutableState<Boolean>,
    notice: ClubNoticeState,
    alert: MutableState<String?>,
    applyError: MutableState<String?>,
    applySubmitting: MutableState<Boolean>,
) {
    try {
        ClubBackend.api.apply(clubId, applyMessage.value.trim())
        applying.value = false
        // The message is cleared only after the call succeeds, so a failed submit keeps the user's
        // text for another try.
        applyMessage.value = ""
        load(
            clubId = clubId, scope = scope,
            detail = detail, notFound = notFound, failure = failure,
            previewMembers = previewMembers,
            comments = comments, commentsLoaded = commentsLoaded, notice = notice,
        )
    } catch (e: Exception) {
        // Rethrown so cancelling the coroutine is not reported as a failed application; the
        // finally block still clears applySubmitting.
        if (e is CancellationException) throw e
        val apiFailure = apiFailure(e, "操作失败,请稍后再试")
        when (ClubJoin.react(apiFailure.status, apiFailure.code)) {
            ClubJoinReaction.NeedLogin -> {
                applying.value = false
                onNeedLogin()
            }
            ClubJoinReaction.Gone -> {
                applying.value = false
                fail(onNeedLogin, notFound, detail, alert, e, apiFailure)
            }
            ClubJoinReaction.Refresh -> {
                applying.value = false
                notice.toast(apiFailure.message)
                load(
                    clubId = clubId, scope = scope,
                    detail = detail, notFound = notFound, failure = failure,
                    previewMembers = previewMembers,
                    comments = comments, commentsLoaded = commentsLoaded, notice = notice,
                )
            }
            // Reloads the club like Refresh, but shows no toast.
            ClubJoinReaction.RefreshQuiet -> {
                applying.value = false
                load(
                    clubId = clubId, scope = scope,
                    detail = detail, notFound = notFound, failure = failure,
                    previewMembers = previewMembers,
                    comments = comments, commentsLoaded = commentsLoaded, notice = notice,
                )
            }
            ClubJoinReaction.Inline -> applyError.value = apiFailure.message
        }
    } finally {
        // This runs after success, failure and cancellation alike, so applySubmitting never stays
        // true once the call has ended.
        applySubmitting.value = false
    }
}
