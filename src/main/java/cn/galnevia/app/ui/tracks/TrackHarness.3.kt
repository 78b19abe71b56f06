/*
 * Builds fixed demo inputs and renders the real ride-card share, saved-step and trip-log contents
 * with them. Track points are turned into distance, speed, ascent and shape through TrackMath, and
 * the results are packed into data objects for the content composables. Most callbacks do nothing;
 * only the saved-step harness keeps state, an overlay value that its callbacks update.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.data.TrackTitle
import cn.galnevia.app.ui.share.RideCardData
import cn.galnevia.app.ui.share.RideCardKind
import cn.galnevia.app.ui.share.RideCardShareContent
import cn.galnevia.app.ui.share.linkTitle
import cn.galnevia.app.ui.share.rideCardShape
import cn.galnevia.app.ui.share.ShareLink
import cn.galnevia.app.ui.theme.AppColors

// Preview harness composables for the ride card, saved step and trip log screens.

/**
 * reauth or fail opens the share content with its sheet shown; the content has no separate link
 * state for either flag.
 */
@Composable
fun RideCardLinkHarness(
    saved: Boolean,
    maxKmh: Int = 228,
    reauth: Boolean = false,
    fail: Boolean = false,
) {
    // Supplies the card's distance, shape and altitude; pts.last() throws if this list is empty.
    val pts = demoCity499()
    Column(
        Modifier
            .fillMaxSize()
            .background(AppColors.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Ascent and duration are fixed; the average speed uses the same 9 seconds as durationS,
        // so the two stay consistent.
        val data = RideCardData(
            kind = if (saved) RideCardKind.SAVED else RideCardKind.RIDING,
            title = TrackTitle.default(),
            atMs = System.currentTimeMillis(),
            distanceM = TrackMath.distanceM(pts),
            maxSpeedKmh = maxKmh,
            ascentM = 7,
            durationS = 9,
            avgSpeedKmh = TrackMath.avgKmh(TrackMath.distanceM(pts), 9),
            altitudeM = pts.last().alt,
            shapePolyline = rideCardShape(pts),
        )
        // The link title is derived from the finished card data, so it follows whatever kind and
        // title were chosen above.
        val link = ShareLink.landing(linkTitle(data))
        // The sheet opens when either flag is set, for example reauth = true with fail = false.
        RideCardShareContent(
            data = data,
            link = link,
            onDone = {},
            showSheet = reauth || fail,
        )
    }
}

/**
 * 保存步(已存)的演示:[pts] 给出里程、爬升与形状,其余为固定演示值;[shareMode] 非 0 时直接打开成绩卡分享。
 */
@Composable
internal fun SavedStepHarness(pts: List<TrackPoint>, shareMode: Int) {
    // Held in remember so the overlay survives recomposition; shareMode 1 starts on
    // SAVED_CARD_SHARE, while 0 or a negative value starts with no overlay.
    val overlay = remember { mutableStateOf(if (shareMode > 0) RideOverlay.SAVED_CARD_SHARE else null) }
    // Computed once and reused for the track and for distM, so both report the same distance.
    val dist = TrackMath.distanceM(pts)
    val track = RecordedTrack(
        id = "demo-saved",
        title = "9月27日 随便溜溜",
        distanceM = dist,
        durationS = 743,
        maxSpeedKmh = 26,
        avgSpeedKmh = TrackMath.avgKmh(dist, 743),
        ascentM = TrackMath.ascentM(pts),
        shape = TrackMath.shapeOf(pts),
    )
    // The overlay callbacks write the remembered state, so the share overlay can be opened and
    // dismissed while the screen shows a finished, non-recording ride.
    TrackRecordContent(
        recording = false, perm = TrackPerm.GRANTED, error = null, notificationsOff = false, waitingFix = false,
        distM = dist, elapsedSec = 743, speedKmh = 0, maxSpeedKmh = 26, elevGainM = track.ascentM,
        profileTrimmed = { pts }, pointsVersion = 1, finished = true, savedTrack = track,
        moment = overlay.value, onOverlay = { overlay.value = it }, onOverlayDismiss = { overlay.value = null },
        onClose = {},
    )
}

/**
 * Maps a state string to one fixed TripLogContent setup; any unmatched string falls through to the
 * default setup.
 */
@Composable
fun TripLogHarness(state: String) {
    // Only "loading" passes false as the first argument; both "loading" and "empty" pass no
    // tracks.
    when (state) {
        "loading" -> TripLogContent(false, emptyList(), 0, 0L, demoFuel())
        "empty" -> TripLogContent(true, emptyList(), 0, 0L, demoFuel())
        "nologin" -> TripLogContent(true, demoTracks, 0, 0L, demoFuel(), loggedIn = false)
        "auto" -> TripLogContent(true, demoTracks, 5, 268400L, demoFuel(), autoRecord = true)
        "ev" -> TripLogContent(true, demoTracks, 5, 268400L, demoFuel("ev"))
        "novehicle" -> TripLogContent(true, demoTracks, 5, 268400L, demoFuel("novehicle"))
        "delete" -> TripLogContent(true, cardTracks, 5, 268400L, demoFuel(), pendingDeleteId = "demo-2")
        // The part after "fuelinfo" selects the garage passed to demoFuel.
        "fuelinfo", "fuelinfonovehicle", "fuelinfomixed", "fuelinfonocat" -> TripLogContent(
            true,
            demoTracks,
            5,
            268400L,
            demoFuel(state.removePrefix("fuelinfo")),
            showFuelInfo = true,
        )
        else -> TripLogContent(true, demoTracks, 5, 268400L, demoFuel())
    }
}
