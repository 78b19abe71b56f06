/*
 * Handles each location fix while no recording is running. It drops unusable or imprecise fixes,
 * caches the position in LastFix, pushes the live blue dot, and then moves the camera. Until
 * cameraPlaced is true, it launches at most one coroutine at a time; that coroutine waits for the
 * map to load and places the camera at the fix. After placement, follow is called for each changed
 * position unless hold is paused. The shared arrays carry state across fixes: idleCoord[0] holds
 * the latest target, idlePlace[1] must be true for placement, and idlePlace[0] marks a placement
 * in flight.
 */
package cn.galnevia.app.ui.tracks

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize
import cn.galnevia.app.data.LastFix
import cn.galnevia.app.data.RideZoom
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.ui.map.BlueDotData
import cn.galnevia.app.ui.map.DeviceHeading
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * 百度 [BDAbstractLocationListener] 亚类：未录制时更新实时蓝点，
 * 相机未落位时落位到当前位置，已落位后跟随位置变化。
 */
internal class LiveTrackLocationListener(
    private val idleCoord: Array<LatLng?>,
    private val idlePlace: BooleanArray,
    private val pointsProvider: () -> List<TrackPoint>,
    private val scope: CoroutineScope,
    private val hold: HoldState,
    private val recordingNow: State<Boolean>,
    private val dotAtMs: LongArray,
    private val blueDot: BlueDotData,
    private val heading: DeviceHeading,
    private val courseDeg: DoubleArray,
    private val compassDeg: FloatArray,
    private val mapView: TextureMapView,
    private val cameraPlaced: MutableState<Boolean>,
    private val framedTrack: MutableState<Boolean>,
    private val host: TrackMapHost,
    private val scale: MapScaleState,
    private val camLock: Mutex,
    private val mapBearing: FloatArray,
    private val headingUpNow: State<Boolean>,
    private val onMapBearingNow: State<(Float) -> Unit>,
    private val resumed: MutableState<Boolean>,
    private val coveredNow: State<Boolean>,
    private val mapSize: MutableState<IntSize>,
    private val tierNow: State<Int>,
    private val liveFixNow: State<LiveFix?>,
    private val parkedNow: State<Boolean>,
    private val staleNow: State<Boolean>,
    private val resumedNow: State<Boolean>,
    private val showMeNow: State<Boolean>,
) : BDAbstractLocationListener() {
    override fun onReceiveLocation(loc: BDLocation?) {
        if (!LastFix.usable(loc)) return
        // The elvis return leaves on a null fix and smart-casts loc to non-null for the lines
        // below.
        val lat = loc?.latitude ?: return
        val lng = loc.longitude
        // 精度 gate：半径 > 500m 视为无效点，不画蓝点也不定位
        if ((loc.radius) > LastFix.LIVE_MAX_RADIUS_M) return
        // 录制中不处理
        if (recordingNow.value) return

        // 更新实时位置缓存
        LastFix.update(lat, lng)

        // —— 实时蓝点 ——
        pushDot(
            dotAtMs, blueDot, heading, courseDeg, compassDeg,
            recordingNow, mapView, lat, lng, loc.radius, SystemClock.elapsedRealtime()
        )

        val target = LatLng(lat, lng)
        // The previous target is read before idleCoord[0] is overwritten, so the
        // unchanged-position check below compares against the prior fix.
        val prevTarget = idleCoord[0]
        idleCoord[0] = target

        // 相机尚未落位：满足条件时落位到当前位置，落定后 cameraPlaced=true
        if (!cameraPlaced.value) {
            // 落位进行中、有轨迹或已框定轨迹 → 跳过
            if (!idlePlace[1] || idlePlace[0] || pointsProvider().isNotEmpty() || framedTrack.value) return
            // This flag is set before launching, so fixes that arrive while the coroutine runs hit
            // the idlePlace[0] guard and start no second placement.
            idlePlace[0] = true
            scope.launch {
                try {
                    // 等地图加载完成再移动相机
                    awaitMapLoaded(mapView.map, host)
                    // 把相机落到当前位置，比例尺取 TARGET_MPD[0]
                    val map = mapView.map
                    placeAt(map, scale, target, RideZoom.TARGET_MPD[0], camLock,
                        placeRotate(mapBearing, headingUpNow,
                            onMapBearingNow, recordingNow)) {
                        // The lambda reads current state instead of reusing the values checked
                        // above, so a pause, a framed track or new points that appear while the
                        // map loads are seen when it is invoked.
                        resumed.value && !framedTrack.value
                                && pointsProvider().isEmpty()
                    }
                    // This line is reached only if placeAt returns normally. An exception or
                    // cancellation leaves cameraPlaced false, so a later fix tries again.
                    cameraPlaced.value = true
                } finally {
                    // The flag is cleared in finally, so a failed or cancelled placement does not
                    // block every later attempt.
                    idlePlace[0] = false
                }
            }
            // The placement path ends here, and this fix does not also trigger follow.
            return
        }

        // 位置未变化 → 不跟随
        if (prevTarget != null &&
            prevTarget.latitude == target.latitude && prevTarget.longitude == target.longitude) return
        // While hold is paused the camera stays put, although the dot and idleCoord[0] were still
        // updated for this fix.
        if (hold.paused) return
        follow(hold, pointsProvider, idleCoord,
            mapView, scale, recordingNow, resumed, coveredNow, mapSize,
            cameraPlaced, tierNow, mapBearing, courseDeg, compassDeg,
            liveFixNow, parkedNow, staleNow, headingUpNow,
            onMapBearingNow, blueDot, resumedNow, showMeNow, 300)
    }
}
