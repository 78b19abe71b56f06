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
private val demoTracks = cardTracks.take(3)

/**
 * reauth is passed on as shortLinkExpired and fail as shortLinkOnly, so each flag shows one link
 * state of the share content.
 */
@Composable
fun RideCardLinkHarness(
    saved: Boolean,
    maxKmh: Int = 228,
    reauth: Boolean = false,
    fail: Boolean = false,
) {
    val pts = demoCity499()
    Column(
        Modifier
            .fillMaxSize()
            .background(AppColors.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // pts must not be empty, because maxAltM reads pts.last(), which throws on an empty list.
        // The emitter is 0 for a saved card and null while riding.
        val data = RideCardData(
            kind = if (saved) RideCardKind.SAVED else RideCardKind.RIDING,
            title = TrackTitle.default(),
            dateMs = System.currentTimeMillis(),
            distanceM = TrackMath.distanceM(pts),
            maxKmh = maxKmh,
            ascentM = 7,
            descentM = 0,
            durationSec = 9,
            maxAltM = pts.last().alt,
            emitter = if (saved) 0 else null,
            shape = rideCardShape(pts),
        )
        // The link is built from the finished data, so its title always matches the card's title.
        val link = ShareLink.landing(linkTitle(data))
        RideCardShareContent(
            data = data,
            link = link,
            onCopyLink = {},
            loggedIn = true,
            shortLinkExpired = reauth,
            shortLinkOnly = fail,
        )
    }
}

@Composable
internal fun SavedStepHarness(pts: List<TrackPoint>, audioRuns: Int) {
    // This state backs both overlay callbacks, and hiding the saved track resets it to null.
    val noOverlay = remember { mutableStateOf<RideOverlay?>(null) }
    val dist = TrackMath.distanceM(pts)
    val gnssPerm = TrackPerm.GRANTED
    // Distance, ascent and shape are computed from pts so they agree with savedPoints. The other
    // figures are fixed demo values.
    val track = RecordedTrack(
        id = "demo-saved",
        title = "9月27日 随便溜溜",
        distanceM = dist,
        movingSec = 743,
        timeSec = 68,
        maxKmh = 26,
        ascentM = TrackMath.ascentM(pts),
        shape = TrackMath.shapeOf(pts),
        audioRuns = audioRuns,
    )
    // The live counters are zero because recording is false and the saved track supplies the shown
    // figures.
    TrackRecordContent(
        recording = false,
        permission = gnssPerm,
        snapshot = null,
        publicAccess = false,
        showSaved = false,
        movingSec = 0,
        timeSec = 0,
        diffTimeSec = 0,
        maxKmh = 0,
        highlightIndex = 0,
        savedTrack = track,
        savedPoints = pts,
        savedOverlay = noOverlay.value,
        onShowSavedSummary = {},
        onSavedOverlayChange = {
            noOverlay.value = it
        },
        onHideSavedBackToCurrent = {
            noOverlay.value = null
        },
        onCreateRideCardShareLink = { emptyList() },
    )
}

@Composable
fun TripLogHarness(state: String) {
    // Any unrecognised state falls through to the default full list. "loading" is the only case
    // that passes false as the first argument.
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
