/*
 * Refreshes club detail through the same load call, with silent set, and marks the refreshing
 * state while it runs.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.ClubDetail
import cn.galnevia.app.data.ClubMember
import cn.galnevia.app.data.Comment
import kotlinx.coroutines.CoroutineScope

/** 静默刷新详情时用同一入口,只切换刷新态。 */
internal suspend fun refreshClub(
    clubId: String,
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    detail: MutableState<ClubDetail?>,
    notFound: MutableState<Boolean>,
    failure: MutableState<String?>,
    previewMembers: MutableState<List<ClubMember>>,
    comments: MutableState<List<Comment>>,
    commentsLoaded: MutableState<Boolean>,
    notice: ClubNoticeState,
) {
    refreshing.value = true
    try {
        load(clubId, scope, detail, notFound, failure, previewMembers, comments, commentsLoaded, notice, silent = true)
    } finally {
        // Reset in finally, so a load that throws or is cancelled still clears refreshing.
        refreshing.value = false
    }
}
