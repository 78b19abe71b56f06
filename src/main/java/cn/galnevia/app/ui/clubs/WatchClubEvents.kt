/*
 * Keeps a club's state reloaded by collecting ClubEvents.flow with a ClubEventReloader built from
 * the same arguments.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.ClubDetail
import cn.galnevia.app.data.ClubEvents
import cn.galnevia.app.data.ClubMember
import cn.galnevia.app.data.Comment
import kotlinx.coroutines.CoroutineScope

/** 监听本俱乐部的 Touched 事件，收到后重新加载详情 */
internal suspend fun watchClubEvents(
    clubId: String,
    scope: CoroutineScope,
    detail: MutableState<ClubDetail?>,
    notFound: MutableState<Boolean>,
    failure: MutableState<String?>,
    previewMembers: MutableState<List<ClubMember>>,
    comments: MutableState<List<Comment>>,
    commentsLoaded: MutableState<Boolean>,
    notice: ClubNoticeState
){
    // collect suspends until the flow completes or the calling coroutine is cancelled. It hands
    // each event to the reloader in turn, and the reloader ignores everything except Touched
    // events for clubId.
    ClubEvents.flow.collect(
        ClubEventReloader(
            clubId,
            scope,
            detail,
            notFound,
            failure,
            previewMembers,
            comments,
            commentsLoaded,
            notice
        )
    )
}
