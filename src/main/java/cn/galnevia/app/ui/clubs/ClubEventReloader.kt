/*
 * Reloads one club's screen state each time a Touched event for that club arrives on an event
 * flow. The reloader stores the same nine state holders that load takes and passes them on
 * unchanged, so a reload writes into the very holders it was built with.
 */
package cn.galnevia.app.ui.clubs

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.ClubDetail
import cn.galnevia.app.data.ClubEvent
import cn.galnevia.app.data.ClubMember
import cn.galnevia.app.data.Comment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ClubEventReloader(
    private val clubId: String,
    private val scope: CoroutineScope,
    private val detail: MutableState<ClubDetail?>,
    private val notFound: MutableState<Boolean>,
    private val failure: MutableState<String?>,
    private val previewMembers: MutableState<List<ClubMember>>,
    private val comments: MutableState<List<Comment>>,
    private val commentsLoaded: MutableState<Boolean>,
    private val notice: ClubNoticeState
) : FlowCollector<ClubEvent> {
    /**
     * Events of other kinds, and Touched events for another id, are dropped. Since load is awaited
     * inside emit, the collector takes the next event only after load returns.
     */
    override suspend fun emit(value: ClubEvent) {
        if (value is ClubEvent.Touched && value.id == clubId) {
            load(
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
        }
    }
}
