/*
 * Sends a publish plan's start, end and ride statistics to the analysis service and writes the
 * outcome into Compose states. On success it sets the tags, the title draft and the result. On an
 * ordinary failure it sets only the error state. Cancellation is rethrown.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import cn.galnevia.app.data.AnalyzePt
import cn.galnevia.app.data.AnalyzeTrackBody
import cn.galnevia.app.data.AnalyzeTrackResult
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.TrackPublishReady
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.ui.common.apiFailure
import kotlin.coroutines.cancellation.CancellationException

/** 请求云端分析轨迹：成功时填入 tags/title/result，失败时记录错误；最后结束 analyzing 状态 */
internal suspend fun runAnalyze(
    plan: TrackPublishReady.Plan,
    track: RecordedTrack,
    tagsState: MutableState<List<String>>,
    titleDraftState: MutableState<TextFieldValue>,
    resultState: MutableState<AnalyzeTrackResult?>,
    errorState: MutableState<ApiFailure?>,
    analyzingState: MutableState<Boolean>
) {
    try {
        val r = Api.service.analyzeTrack(
            AnalyzeTrackBody(
                AnalyzePt(plan.start.lat, plan.start.lon),
                AnalyzePt(plan.end.lat, plan.end.lon),
                plan.distanceM,
                plan.durationS,
                plan.maxSpeedKmh,
                plan.ascentM,
                plan.curviness
            )
        )
        // Null tags become an empty list, so the tag state always holds a list.
        tagsState.value = r.tags ?: emptyList()
        // 采纳云端标题（缺省用本地标题），光标置于末尾
        titleDraftState.value =
            TextFieldValue(r.title ?: track.title, TextRange((r.title ?: track.title).length))
        resultState.value = r
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates instead of being caught as an API failure; on this
        // path analyzing is not reset.
        throw e
    } catch (e: Exception) {
        errorState.value = apiFailure(e, "请稍后重试")
    }
    analyzingState.value = false
}
