/*
 * Confirm button of the leave-club dialog, drawn in the danger colour. A click closes the dialog
 * and launches a coroutine that calls leave on ClubBackend.api. It then reloads the club detail
 * through load using the shared state holders and finally calls onChanged. Any exception from
 * these steps is passed to fail with the login callback, notFound, detail and alert holders.
 */
package cn.galnevia.app.ui.clubs

import cn.galnevia.app.ui.theme.AppColors
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.galnevia.app.data.ClubBackend
import cn.galnevia.app.data.ClubDetail
import cn.galnevia.app.data.ClubMember
import cn.galnevia.app.data.Comment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LeaveDialogConfirmButton(
    confirmLeave: MutableState<Boolean>,
    scope: CoroutineScope,
    clubId: String,
    detail: MutableState<ClubDetail?>,
    notFound: MutableState<Boolean>,
    failure: MutableState<String?>,
    previewMembers: MutableState<List<ClubMember>>,
    comments: MutableState<List<Comment>>,
    commentsLoaded: MutableState<Boolean>,
    notice: ClubNoticeState,
    onChanged: () -> Unit,
    onNeedLogin: () -> Unit,
    alert: MutableState<String?>,
) {
    // Keyed on every captured value except alert, so a new alert holder alone does not rebuild the
    // handler.
    val onClick: () -> Unit = remember(
        confirmLeave,
        scope,
        clubId,
        detail,
        notFound,
        failure,
        previewMembers,
        comments,
        commentsLoaded,
        notice,
        onChanged,
        onNeedLogin,
    ) {
        {
            confirmLeave.value = false
            scope.launch {
                try {
                    ClubBackend.api.leave(clubId)
                    // Runs only if leave returned without throwing, so the screen refetches after
                    // the server call went through.
                    load(
                        clubId = clubId,
                        scope = scope,
                        detail = detail,
                        notFound = notFound,
                        failure = failure,
                        previewMembers = previewMembers,
                        comments = comments,
                        commentsLoaded = commentsLoaded,
                        notice = notice,
                    )
                    // Reached only when both leave and the reload succeed; an exception in either
                    // skips this and goes to fail instead.
                    onChanged()
                } catch (e: Exception) {
                    fail(
                        onNeedLogin = onNeedLogin,
                        notFound = notFound,
                        detail = detail,
                        alert = alert,
                        e = e,
                    )
                }
            }
        }
    }
    TextButton(onClick = onClick) { Text("退出", color = AppColors.danger) }
}
