/*
 * Wraps the club detail load in a private suspend function that takes the club id, a coroutine
 * scope, the screen's mutable state holders and the notice state.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.ClubDetail
import cn.galnevia.app.data.ClubMember
import cn.galnevia.app.data.Comment
import kotlinx.coroutines.CoroutineScope

private suspend fun startClubDetailLoad(
    clubId: String,
    scope: CoroutineScope,
    detail: MutableState<ClubDetail?>,
    notFound: MutableState<Boolean>,
    failure: MutableState<String?>,
    previewMembers: MutableState<List<ClubMember>>,
    comments: MutableState<List<Comment>>,
    commentsLoaded: MutableState<Boolean>,
    notice: ClubNoticeState,
) {
    // Passes every argument unchanged and in the same order to loadClubDetail.
    loadClubDetail(clubId, scope, detail, notFound, failure, previewMembers, comments, commentsLoaded, notice)
}
