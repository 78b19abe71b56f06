/*
 * Draws the track-recording screen from precomputed state values and callbacks given to the
 * constructor, and calling the instance inside a composition draws it. A full-size Box stacks the
 * live map, the top map buttons, a trip notice pill, and a top column of hint bars with the cruise
 * overlay. After that Box comes a Column that shows exactly one of four things: a failure card,
 * one of two permission cards, or the ride dashboard card. The only state this code writes is the
 * map bearing, which it stores in the shared mapBearing holder that MapTopButtons also reads.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GpsNotFixed
import androidx.compose.material.icons.filled.GpsOff
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.ElevationStrip
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.RideCruise
import cn.galnevia.app.data.RideMotion
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.ui.common.RIDE_KEY_LANDSCAPE
import cn.galnevia.app.ui.map.LocalMapRoundButtonSize
import cn.galnevia.app.ui.share.TripCamera
import cn.galnevia.app.ui.theme.AppColors

/**
 * 录制页主体:地图层(地图、顶部按钮、行程提示胶囊、提醒条与巡航叠层)+ 底部卡片(失败 / 权限挡板 / 骑行仪表卡)。
 */
internal class TrackRecordContentBody(
    private val landscape: Boolean,
    private val perm: TrackPerm,
    private val failure: String?,
    private val saveStep: Boolean,
    private val savedTrack: RecordedTrack?,
    private val restoringSaved: Boolean,
    private val overlay: RideOverlay?,
    private val pointsProvider: () -> List<TrackPoint>,
    private val mapRevision: Int,
    private val recording: Boolean,
    private val zoomTier: Int,
    private val liveFix: LiveFix?,
    private val parked: Boolean,
    private val staleFix: Boolean,
    private val headingUp: Boolean,
    private val headingToggleEpoch: Int,
    private val referencePolyline: String?,
    private val tripCamera: TripCamera?,
    private val noFixHint: Boolean,
    private val reanchorCount: Int,
    private val notifyHint: Boolean,
    private val mapBearing: MutableFloatState,
    private val onToggleHeading: () -> Unit,
    private val headingChipPinned: Boolean,
    private val cruise: RideCruise?,
    private val onRetry: () -> Unit,
    private val denialSeen: Boolean,
    private val onOpenSettings: () -> Unit,
    private val cruiseRow: CruiseRowState?,
    private val distanceM: Int,
    private val durationS: Int,
    private val liveSpeedKmh: Int,
    private val maxSpeedKmh: Int,
    private val stationary: Boolean,
    private val altitudeM: Double,
    private val ascentM: Int,
    private val rideIndex: Int,
    private val elevation: ElevationStrip?,
    private val motion: RideMotion,
    private val onStart: () -> Unit,
    private val onStop: () -> Unit,
    private val onOpenOverlay: (RideOverlay) -> Unit,
    private val cardExpanded: Boolean,
    private val onCardExpandedChange: (Boolean) -> Unit,
    private val nothingSaved: Boolean,
    private val pinCardDragDp: Float,
    private val onCruiseToggle: (Boolean) -> Unit,
    private val compactMoving: Boolean,
) {
    // The Box and the trailing Column are siblings emitted into whatever layout the caller
    // provides, so the caller decides how the map layer and the bottom card sit relative to each
    // other.
    @Composable
    operator fun invoke() {
        // The same 12dp inset sets the notice pill's bottom gap and the bottom card's horizontal
        // padding.
        val ridePad = 12.dp
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The location marker needs both full permission and no start failure, so a
            // COARSE_ONLY or DENIED state hides it even while recording.
            val canLocate = perm == TrackPerm.GRANTED && failure == null
            // 保存中、已有轨迹、正在恢复或有浮层时,地图显示轨迹
            val hasTrackData = saveStep || savedTrack != null || restoringSaved || overlay != null
            // With no remember keys, the map receives the same callback object on every
            // recomposition. That callback keeps writing to the mapBearing instance seen on first
            // composition, so this code expects that instance to stay the same for the lifetime of
            // this composition.
            val onBearing = remember { { b: Float -> mapBearing.floatValue = b } }
            // The map receives its points as a provider function instead of a list, and
            // mapRevision goes in as the redraw key next to it.
            LiveTrackMap(
                pointsProvider = pointsProvider,
                redrawKey = mapRevision,
                modifier = Modifier.matchParentSize(),
                recording = recording,
                tier = zoomTier,
                liveFix = liveFix,
                showMe = canLocate,
                parked = parked,
                stale = staleFix,
                headingUp = headingUp,
                headingToggleEpoch = headingToggleEpoch,
                onMapBearing = onBearing,
                showTrack = hasTrackData,
                referenceCoords = referencePolyline,
            )
            // The round-button size is scoped to the MapTopButtons subtree only: 46dp in portrait,
            // RIDE_KEY_LANDSCAPE in landscape.
            CompositionLocalProvider(LocalMapRoundButtonSize provides if (landscape) RIDE_KEY_LANDSCAPE else 46.dp) {
                MapTopButtons(
                    headingUp = headingUp,
                    epoch = headingToggleEpoch,
                    onToggleHeading = onToggleHeading,
                    headingChipPinned = headingChipPinned,
                    mapBearing = mapBearing,
                )
            }
            // The text is null when there is no trip camera or it has no notice. The pill is
            // capped at 190dp wide and sits at the bottom centre, ridePad above the edge.
            TripNoticePill(
                text = tripCamera?.notice?.text,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = ridePad).widthIn(max = 190.dp),
            )
            // 顶部:提醒条 + 录制中的巡航叠层
            Column(
                modifier = Modifier.align(Alignment.TopStart).fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Any one of the three hint conditions shows the hint column. The same flag also
                // picks the cruise overlay's top gap: 6dp under the hints, 8dp when there are
                // none.
                val guideVisible = noFixHint || reanchorCount > 0 || notifyHint
                if (guideVisible) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(start = 10.dp, top = 10.dp, end = 10.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        if (noFixHint) {
                            HintBar(Icons.Filled.GpsOff, "已经 30 秒没收到有效定位,这段不计入里程", AppColors.warnDeep)
                            // A 6dp spacer goes only between bars, never after the last one. For
                            // example, noFixHint with notifyHint but reanchorCount 0 gives GPS
                            // bar, one spacer, then the notification bar.
                            if (reanchorCount > 0 || notifyHint) Spacer(Modifier.size(6.dp))
                        }
                        if (reanchorCount > 0) {
                            HintBar(
                                Icons.Filled.GpsNotFixed,
                                "定位跳变,里程从这里重新开始算;断开的那段距离不计入",
                                AppColors.warnDeep,
                            )
                            // Here only notifyHint can follow, so only that decides whether a
                            // spacer is needed.
                            if (notifyHint) Spacer(Modifier.size(6.dp))
                        }
                        if (notifyHint) {
                            HintBar(Icons.Filled.NotificationsOff, "系统不显示录制通知,请记得回来结束记录", AppColors.sub)
                        }
                    }
                }
                if (recording && cruise != null) {
                    // The overlay appears only while recording with a non-null cruise, and
                    // weight(1f) gives it the column height left under the hints. horizontalInset
                    // takes plain dp units that match the button size, with the landscape value
                    // truncated by toInt.
                    CruiseOverlayStack(
                        cruise = cruise,
                        topGap = if (guideVisible) 6.dp else 8.dp,
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        horizontalInset = if (landscape) RIDE_KEY_LANDSCAPE.value.toInt() else 46,
                    )
                }
            }
        }
        // 底部:失败 / 权限挡板,否则为骑行仪表卡
        Column(
            modifier = (if (landscape) Modifier.fillMaxSize() else Modifier.fillMaxWidth())
                .padding(horizontal = ridePad, vertical = 10.dp),
        ) {
            // The bottom Column fills the whole screen in landscape and only the width in
            // portrait. Branch order sets priority: a start failure beats both permission cards,
            // and either permission card beats the dashboard.
            if (failure != null) {
                BlockCard(
                    topper = "没能开始记录",
                    convo = failure,
                    btn = "重试",
                    onBtn = onRetry,
                )
            } else if (perm == TrackPerm.COARSE_ONLY && denialSeen) {
                // The coarse-location card depends only on permission and denialSeen, so it
                // replaces the dashboard even during an active recording.
                BlockCard(
                    topper = "只授予了大致位置,记录不了轨迹",
                    convo = "大致位置拼不出一条路。请在系统设置里把野径的位置权限改为「精确位置」。",
                    btn = "去设置",
                    onBtn = onOpenSettings,
                )
            } else if (perm == TrackPerm.DENIED && denialSeen && !recording) {
                // The denied card requires not recording, so a recording that runs without
                // permission still shows the dashboard, with recordingWithoutLocation set to true.
                BlockCard(
                    topper = "野径还没有定位权限",
                    convo = "记录轨迹需要精确位置。轨迹默认只保存在这台手机上;开启「云端同步」或点「发布到社区」时才会上传。",
                    btn = "去设置",
                    onBtn = onOpenSettings,
                )
            } else {
                // onOpenMoment is re-created only when onOpenOverlay changes, and it always opens
                // MOMENT_SHARE. The cruise toggle row is passed only when idle, and the current
                // cruise limit only when recording with a cruise, so the two never appear
                // together. stationary pauses the speed readout, staleFix marks the track as off,
                // and landscape turns on compact mode.
                RideDashCard(
                    recording = recording,
                    distanceM = distanceM,
                    durationS = durationS,
                    liveKmh = liveSpeedKmh,
                    maxKmh = maxSpeedKmh,
                    speedPaused = stationary,
                    trackOff = staleFix,
                    altM = altitudeM,
                    ascentM = ascentM,
                    rideIdx = rideIndex,
                    elevation = elevation,
                    motion = motion,
                    onStart = onStart,
                    onStop = onStop,
                    tripCamera = tripCamera,
                    onOpenMoment = remember(onOpenOverlay) { { onOpenOverlay(RideOverlay.MOMENT_SHARE) } },
                    cardExpanded = cardExpanded,
                    onCardExpandedChange = onCardExpandedChange,
                    showZeroCoffee = nothingSaved,
                    recordingWithoutLocation = perm != TrackPerm.GRANTED,
                    offsetX = pinCardDragDp,
                    // 巡航开关行只在未录制时显示
                    cruiseRowState = if (!recording) cruiseRow else null,
                    onCruiseToggle = onCruiseToggle,
                    currentCruiseLimit = if (recording && cruise != null) cruise.limit else null,
                    compact = landscape,
                    compactMoving = compactMoving,
                )
            }
        }
    }
}
