/*
 * Starts the first load of a club's details by passing all nine arguments unchanged to load.
 * ClubEventReloader makes the same call on each matching Touched event, so the first load and
 * later reloads share one path.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.ClubDetail
import cn.galnevia.app.data.ClubMember
import cn.galnevia.app.data.Comment
import kotlinx.coroutines.CoroutineScope

/** 加载俱乐部详情 */
internal suspend fun startClubDetailLoad(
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
    load(clubId, scope, detail, notFound, failure, previewMembers, comments, commentsLoaded, notice)
}
