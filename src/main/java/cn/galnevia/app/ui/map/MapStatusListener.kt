package cn.galnevia.app.ui.map

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng

/**
 * Keeps the scale, the north indicator and the follow/routes gesture state in step with the
 * camera as it moves.
 */
internal class MapStatusListener(
    private val gesturedBeforeFix: BooleanArray,
    private val followGesture: BooleanArray,
    private val routesGesture: BooleanArray,
    private val routesGestured: BooleanArray,
    private val routes: HomeRoutesState,
    private val camGesturedState: MutableState<Boolean>,
    private val didFirstFixState: MutableState<Boolean>,
    private val northTrack: BooleanArray,
    private val mapView: TextureMapView,
    private val gestureStartRot: FloatArray,
    private val gestureStartCenter: Array<LatLng?>,
    private val followIssuer: FollowIssuer,
    private val headingFollowState: MutableState<Boolean>,
    private val readScale: () -> Unit,
    private val coveredState: State<Boolean>,
    private val mapRot: MutableFloatState,
    private val mapOverlook: MutableFloatState,
    private val routesMovePending: BooleanArray,
    private val context: Context,
    private val headingDeg: FloatArray,
    private val enterTarget: Array<MapStatus?>,
    private val enterSettlesAt: LongArray,
    private val doubleTapCenter: BooleanArray,
    private val lastLocState: MutableState<LatLng?>,
    private val onMeState: MutableState<Boolean>,
) : BaiduMap.OnMapStatusChangeListener {
    /**
     * Left empty: the gesture handling lives in the overload that also receives the reason.
     */
    override fun onMapStatusChangeStart(status: MapStatus?) {}

    override fun onMapStatusChangeStart(status: MapStatus?, reason: Int) {
        // reason == 1: the user moved the map with a gesture (not an SDK-authored move).
        if (reason == 1) {
            camGesturedState.value = true
            // A gesture before the first fix spends the first-fix auto-centre.
            if (!didFirstFixState.value) gesturedBeforeFix[0] = true
            // Start tracking the follow gesture; its outcome is decided when
            // the move finishes.
            followGesture[2] = true
            beginFollowGesture(northTrack, followGesture,
                mapView, gestureStartRot, gestureStartCenter, followIssuer,
                headingFollowState, status)
            // A user gesture also marks the routes as gestured.
            routesGesture[0] = true
            // Unlike routesGesture, this listener never clears this flag when the camera settles.
            routesGestured[0] = true
            routes.gestureBegan()
        }
    }

    override fun onMapStatusChange(status: MapStatus?) {
        // While covered, every in-progress move skips the scale and north readout.
        if (coveredState.value) return
        readScale()
        noteNorth(mapRot, mapOverlook, status)
    }

    // Fires when the map has settled.
    override fun onMapStatusChangeFinish(status: MapStatus?) {
        if (!coveredState.value) {
            readScale()
            noteNorth(mapRot, mapOverlook, status)
        }
        // Cleared before the outcome check, so the gesture no longer counts as in progress when
        // finishFollowGesture runs.
        followGesture[2] = false
        if (followGesture[0] && !followGesture[1]) finishFollowGesture(followGesture,
            mapView, gestureStartRot, gestureStartCenter, followIssuer,
            context, headingFollowState, headingDeg, enterTarget,
            enterSettlesAt, northTrack, doubleTapCenter, lastLocState, onMeState)
        // A settle without a follow gesture: re-check whether the map is still on me.
        else if (!followGesture[0] && !coveredState.value) {
            noteOnMe(northTrack, lastLocState, mapView, context, headingFollowState, onMeState)
        }
        // Tell routes the camera settled, and whether a gesture or a pending
        // move is what moved it.
        if (!followGesture[1]) {
            // Both flags are consumed on each reported settle, so the next settle reports false
            // unless a new gesture or pending move sets them again. While followGesture[1] is set
            // they are kept for a later settle.
            val moved = routesGesture[0] || routesMovePending[0]
            routesGesture[0] = false
            routesMovePending[0] = false
            routes.cameraSettled(moved)
        }
    }
}
