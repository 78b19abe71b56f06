package cn.galnevia.app.ui.map

import android.content.Context
import android.graphics.Point

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.galnevia.app.data.LastFix
import cn.galnevia.app.data.MapHeadingPrefs
import cn.galnevia.app.diag.DiagLocation
import cn.galnevia.app.navi.NaviDebug

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng

/**
 * Location listener: moves the blue dot, centres the camera on the first fix and follows
 * later fixes.
 */
internal class FixLocationListener(
    private val blueDot: BlueDotData,
    private val heading: DeviceHeading,
    private val mapView: TextureMapView,
    private val routes: HomeRoutesState,
    private val startFix: StartFixResolver,
    private val context: Context,
    // Debug switch that forces the follow restore on the first fix.
    private val debugFollow: BooleanArray,
    private val gesturedBeforeFix: BooleanArray,
    private val northTrack: BooleanArray,
    private val followIssuedAt: Array<LatLng?>,
    private val followIssuer: FollowIssuer,
    private val lastLocState: MutableState<LatLng?>,
    private val pinnedAt: Array<Point?>,
    private val anchorSearch: BooleanArray,
    private val anchorLandscapeNow: State<Boolean>,
    private val didFirstFixState: MutableState<Boolean>,
    private val headingFollowState: MutableState<Boolean>,
    private val headingDeg: FloatArray,
    private val followGesture: BooleanArray,
    private val enterTarget: Array<MapStatus?>,
    private val enterSettlesAt: LongArray,
    private val onMeState: MutableState<Boolean>,
    private val doubleTapCenter: BooleanArray,
    private val coveredState: State<Boolean>,
    // State of the last automatic camera move:
    //   camAutoAt      — its centre, null until the first fix lands.
    //   camAutoZoom    — its zoom.
    //   camGestured    — the user moved the map since then.
    //   camFollowSpent — a follow pan already ran since then.
    private val camAutoAtState: MutableState<LatLng?>,
    private val camAutoZoomState: MutableState<Float>,
    private val camGesturedState: MutableState<Boolean>,
    private val camFollowSpentState: MutableState<Boolean>,
    private val rootCoveredNowState: State<Boolean>,
) : BDAbstractLocationListener() {
    override fun onReceiveLocation(loc: BDLocation?) {
        // A null location is dropped before it is counted as arrived.
        loc ?: return
        // Counted before the usability check, so unusable fixes still register as arrivals.
        DiagLocation.fixArrived()
        // Only usable fixes move the dot and the camera.
        if (!LastFix.usable(loc)) {
            return
        }
        blueDot.lat = loc.latitude
        blueDot.lon = loc.longitude
        blueDot.radius = loc.radius
        heading.onFix(loc.latitude, loc.longitude, loc.altitude)
        // The dot fields are filled first so that build() reflects this fix.
        mapView.map.setMyLocationData(blueDot.build())
        val here = LatLng(loc.latitude, loc.longitude)
        lastLocState.value = here
        routes.noteMe(here)
        LastFix.update(loc.latitude, loc.longitude)
        startFix.onFrame(StartFixSample.of(loc))
        ensureAnchor(pinnedAt, mapView, context, anchorSearch, anchorLandscapeNow)
        if (!didFirstFixState.value) {
            // Set before the restore work, so even if that work fails this branch runs only once
            // while the flag stays true.
            didFirstFixState.value = true
            // First fix: restore heading follow from the Home prefs (or the
            // debug switch), unless the rule says otherwise (e.g. a gesture
            // before the fix spent it).
            val followRestore = MapHeadingPrefs.get(context, MapHeadingPrefs.Page.HOME) || debugFollow[0]
            if (HomeLocateRule.restoreOnFirstFix(
                    followRestore,
                    headingFollowState.value,
                    gesturedBeforeFix[0],
                    heading.available,
                )
            ) {
                // Jump straight to the fix, then enter follow from there.
                runCatching {
                    // An instant jump, unlike the animated move in the else branch. A failure here
                    // is swallowed so enterFollow still runs.
                    mapView.map.setMapStatus(
                        MapStatusUpdateFactory.newLatLngZoom(here, 18.5f),
                    )
                }
                enterFollow(
                    mapView,
                    headingDeg,
                    followGesture,
                    context,
                    followIssuer,
                    enterTarget,
                    enterSettlesAt,
                    followIssuedAt,
                    lastLocState,
                    pinnedAt,
                    anchorSearch,
                    anchorLandscapeNow,
                    headingFollowState,
                    onMeState,
                    northTrack,
                    doubleTapCenter,
                    coveredState,
                    reason = if (debugFollow[0]) "debug" else "restore",
                    zoom = 18.5f,
                )
            } else {
                if (followRestore && gesturedBeforeFix[0]) {
                    NaviDebug.note("locate follow restore skipped gestured")
                }
                mapView.map.animateMapStatus(
                    MapStatusUpdateFactory.newLatLngZoom(here, 18.5f),
                )
                // North tracking is switched on only if the user did not gesture before the fix.
                setNorthTrack(northTrack, doubleTapCenter, headingFollowState, mapView, !gesturedBeforeFix[0])
            }
            // Recorded in both branches, so a later follow pan compares the camera against this
            // centre and zoom 18.5.
            camAutoAtState.value = here // record the automatic first move …
            camAutoZoomState.value = 18.5f // … and its zoom
            camGesturedState.value = false // camera not gestured since
            camFollowSpentState.value = false // a follow pan may run again
            routes.firstFixLanded(here)
        } else if (HomeLocateRule.onFix(
                headingFollowState.value,
                northTrack[0],
            ) != HomeLocateRule.FixFollow.FAR_ONCE
        ) {
            val fixTarget = followIssuedAt[0]
            // Exact double comparison: a repeat fix at identical coordinates issues no new follow
            // request.
            if (fixTarget == null ||
                fixTarget.latitude != here.latitude ||
                fixTarget.longitude != here.longitude
            ) {
                // Re-issue the follow only for a fix at a new position.
                followIssuer.request()
            }
        } else {
            // Pan to a fresh fix at most once, and only while the camera is
            // still where the last automatic move left it.
            val prevAt = camAutoAtState.value
            // mapStatus may be null, so target is checked before it is read below.
            val ms = mapView.map.mapStatus
            if (HomeCameraFollow.fresh(
                    loc.locType,
                    loc.radius,
                    loc.timeStamp,
                    System.currentTimeMillis(),
                ) &&
                prevAt != null &&
                ms?.target != null &&
                !camFollowSpentState.value &&
                !rootCoveredNowState.value
            ) {
                val s =
                    HomeCameraFollow.parked(
                        gestured = camGesturedState.value,
                        autoLat = prevAt.latitude,
                        autoLon = prevAt.longitude,
                        autoZoom = camAutoZoomState.value,
                        centerLat = ms.target.latitude,
                        centerLon = ms.target.longitude,
                        zoom = ms.zoom,
                    )
                if (HomeCameraFollow.shouldFollow(
                        s,
                        ms.target.latitude,
                        ms.target.longitude,
                        here.latitude,
                        here.longitude,
                    )
                ) {
                    // Afterwards camAutoAt moves to the fix and camFollowSpent is set. Within this
                    // listener that flag is reset only in the first-fix branch, so further fixes
                    // do not pan again.
                    mapView.map.animateMapStatus(
                        MapStatusUpdateFactory.newLatLng(here),
                    ) // centre only, zoom preserved
                    camAutoAtState.value = here
                    camFollowSpentState.value = true
                }
            }
        }
        // Outside heading follow and while the map is not covered, re-check
        // whether the map is still on me.
        if (!headingFollowState.value && !coveredState.value) {
            // Runs for every usable fix, whichever branch handled it above.
            noteOnMe(northTrack, lastLocState, mapView, context, headingFollowState, onMeState)
        }
    }
}
