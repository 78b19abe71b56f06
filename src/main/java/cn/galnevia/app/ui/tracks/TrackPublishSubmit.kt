/*
 * Publishes a recorded track as a route and exposes its progress through a single observable State
 * that screens can read. submit runs its setup on the calling thread: it marks the track in
 * flight, builds the elevation profile and names up to six sampled waypoints. It then launches a
 * coroutine that uploads any photos, sends the publish request through PhoneGate.guarded, writes
 * the outcome back into TrackStore and sets a final State carrying either a note or a failure. The
 * two drop functions clear a finished State only when it belongs to the given track.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf

import cn.galnevia.app.data.AnalyzeTrackResult
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.ElevationProfile
import cn.galnevia.app.data.PhoneGate
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.PublishRouteBody
import cn.galnevia.app.data.PublishWaypoint
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.RoutePhotoDraft
import cn.galnevia.app.data.SessionExpiry
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.data.TrackPublishReady
import cn.galnevia.app.data.TrackStore
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.ui.common.apiFailure

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 进程级的轨迹发布提交:在屏幕之外的协程作用域里运行,屏幕销毁不会中断进行中的发布。
 * 同一时刻只允许一次提交,进行中时新的提交被忽略。
 */
object TrackPublishSubmit {

    data class State(
        val trackId: String,
        val inFlight: Boolean,
        // 成功时的提示文案;失败信息放在 failure 里。
        val note: String? = null,
        val failure: ApiFailure? = null,
    )

    /**
     * Compose snapshot state, so a composable reading it recomposes each time the whole State is
     * replaced; only this object can assign it.
     */
    var state: State? by mutableStateOf(null)
        private set

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later submits can still
     * start, and Main.immediate keeps the state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun submit(
        track: RecordedTrack,
        p: TrackPublishReady.Plan,
        r: AnalyzeTrackResult,
        tags: List<String>,
        title: String,
        polyline: String,
        difficulty: String?,
        photos: RoutePhotoDraft? = null,
    ) {
        // A second call while a submit is in flight returns without touching state, whichever
        // track it is for.
        if (state?.inFlight == true) return
        state = State(track.id, inFlight = true)
        val profile = ElevationProfile.build(p.points)
        // 最多取 6 个采样点作为途经点;首末点用分析得到的起终点名称。
        val sampled = TrackMath.sample(
            p.points, 6,
        )
        // With four sampled points the names are the start name, "途经1", "途经2" and the end name.
        // With a single point, index 0 matches first, so that point gets the start name.
        val wps = sampled.mapIndexed { i, point ->
            PublishWaypoint(
                lat = point.lat,
                lon = point.lon,
                name = when (i) {
                    0 -> r.startName ?: "起点"
                    sampled.size - 1 -> r.endName ?: "终点"
                    else -> "途经$i"
                },
            )
        }
        scope.launch {
            try {
                // 先上传照片;会话过期时请求重新登录。
                val uploadedIds =
                    photos?.uploadAll { SessionExpiry.requestLogin() }
                // When photos is null, uploadedIds is also null, so the photos check keeps a
                // photo-less submit from stopping here.
                if (photos != null && uploadedIds == null) {
                    // 照片未能全部上传:结束提交,不记失败。
                    state = State(track.id, inFlight = false)
                    return@launch
                }
                // An exception from this block skips the write-back and goes to the catch, so the
                // track is marked published only after a result comes back.
                val result = PhoneGate.guarded {
                    // vehicleType comes from the first vehicle whose category is non-empty, and is
                    // null when there is none.
                    val primaryCategory = ProfileStore.profile.vehicles
                        .firstOrNull { it.category.isNotEmpty() }?.category
                    // ascentM and maxAltM are sent only when a profile was built, and maxAltM is
                    // rounded, so 1234.5 becomes 1235. An empty photo id list is sent as null.
                    Api.service.publishRoute(
                        PublishRouteBody(
                            author = ProfileStore.nickname,
                            title = title,
                            difficulty = difficulty,
                            tags = tags,
                            vehicleType = primaryCategory,
                            distanceM = p.distanceM,
                            durationS = p.durationS,
                            maxSpeedKmh = p.maxSpeedKmh,
                            avgSpeedKmh = p.avgSpeedKmh,
                            startLat = sampled.first().lat,
                            startLon = sampled.first().lon,
                            waypoints = wps,
                            polyline = polyline,
                            ascentM = profile?.let { p.ascentM },
                            maxAltM = profile?.let { Math.round(it.maxM).toInt() },
                            photoAssetIds = uploadedIds?.takeIf { it.isNotEmpty() },
                        )
                    )
                }
                // 把发布结果回写进本地轨迹;回写失败不影响提交结果。
                runCatching {
                    // Because runCatching wraps this call, a failing write-back still leads to the
                    // success note below.
                    TrackStore.markPublished(track.id) {
                        it.copy(
                            published = true,
                            startName = r.startName,
                            endName = r.endName,
                            tags = tags,
                            publishedDistanceM = p.distanceM,
                            aiSummary = r.summary,
                            publishedRouteId = result.routeId,
                            publishedTitle = title,
                        )
                    }
                }
                state = State(track.id, inFlight = false, note = "已提交,审核通过后在发现展示")
            } catch (e: Exception) {
                // 先让照片草稿处理这次错误,再记下失败。
                photos?.absorb(e)
                state = State(
                    track.id, inFlight = false,
                    failure = apiFailure(e, "稍后再试"),
                )
            }
        }
    }

    /** 清除该轨迹已结束的提交状态。 */
    fun dropFinished(trackId: String) {
        // A state that is still in flight is never dropped, so a running submit keeps blocking new
        // ones.
        if (state?.trackId == trackId && state?.inFlight == false) state = null
    }

    /** 清除该轨迹因登录失效而失败的提交状态。 */
    fun dropLoginFailure(trackId: String) {
        val s = state
        // Here kind may be null, which happens when there is no failure, and isLoginKind is called
        // on it as is.
        if (s != null && s.trackId == trackId && !s.inFlight && s.failure?.kind.isLoginKind()) {
            state = null
        }
    }
}
