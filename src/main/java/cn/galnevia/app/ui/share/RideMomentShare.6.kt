/*
 * Builds ride-card data from either a saved track or a navigation capture and shows it in a
 * full-height modal bottom sheet for sharing. The two builders map each source into the same
 * RideCardData shape. The two wrapper sheets remember that data and pass it, with a share link and
 * photo panel arguments, to RideCardShareSheet, which hosts RideCardShareContent.
 */
package cn.galnevia.app.ui.share

import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import cn.galnevia.app.data.ElevationProfile
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.RideMotion
import cn.galnevia.app.data.RideMotionReplay
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.ui.theme.AppColors
import cn.galnevia.app.ui.tracks.NavRideCapture
import kotlinx.coroutines.launch

/**
 * The start time falls back to createdAt minus the duration in ms, e.g. createdAt 10,000,000 and
 * durationS 600 give 9,400,000. Motion stats are built only from two or more points, otherwise
 * null.
 */
fun savedCardData(t: RecordedTrack, points: List<TrackPoint>) = RideCardData(
    RideCardKind.SAVED, t.title, t.createdAt, t.distanceM, t.durationS, t.avgSpeedKmh,
    t.ascentM, t.maxSpeedKmh, 0.0, t.pauseCount, rideCardShape(points), false,
    ElevationProfile.build(points), false,
    points.firstOrNull()?.t ?: (t.createdAt - t.durationS * 1000L),
    points.takeIf { it.size > 1 }?.let { RideMotion.of(RideMotionReplay.stats(it)) })

/**
 * The pause count is null here, profile and motion are taken ready-made from the capture, and the
 * start time falls back to capture.startMs.
 */
fun navCardData(c: NavRideCapture, title: String, atMs: Long) = RideCardData(
    RideCardKind.SAVED, title, atMs, c.distanceM, c.durationS, c.avgSpeedKmh,
    c.ascentM, c.maxSpeedKmh, 0.0, null, rideCardShape(c.points), false, c.profile, false,
    c.points.firstOrNull()?.t ?: c.startMs,
    c.motion)

@Composable
fun NavCardShareSheet(
    capture: NavRideCapture,
    title: String,
    photoId: String?,
    photoAtMs: Long? = null,
    onClose: () -> Unit,
) {
    val data = remember(capture, title) {
        // The card time is the last point's time, or the current time when the capture has no
        // points.
        navCardData(capture, title, capture.points.lastOrNull()?.t ?: System.currentTimeMillis())
    }
    RideCardShareSheet(
        data, ShareLink.landing(savedLinkTitle(title, data.distanceM, data.durationS)), onClose,
        PhotoPanelArgs(photoId, photoAtMs),
    )
}

/** Card share sheet for a saved track. */
@Composable
fun SavedCardShareSheet(
    track: RecordedTrack,
    points: List<TrackPoint>,
    link: ShareLink,
    photoAtMs: Long? = null,
    onClose: () -> Unit,
) {
    // Only id, title and points are keys, so a change to another track field alone keeps the
    // cached data.
    val data = remember(track.id, track.title, points) { savedCardData(track, points) }
    // The track id doubles as the photo id.
    RideCardShareSheet(data, link, onClose, PhotoPanelArgs(track.id, photoAtMs))
}

/**
 * Ride-card share sheet. [args] (optional) is passed on to the share content
 * as its photo panel arguments.
 */
@Composable
fun RideCardShareSheet(data: RideCardData, link: ShareLink, onClose: () -> Unit, args: PhotoPanelArgs? = null) {
    // skipPartiallyExpanded: open at full height, not the half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Done animates the slide-out before the sheet is closed.
    val scope = rememberCoroutineScope()
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheetState,
        // In landscape the width cap is lifted so the sheet spans the long edge.
        sheetMaxWidth = if (cn.galnevia.app.ui.common.isLandscape()) androidx.compose.ui.unit.Dp.Unspecified
            else androidx.compose.material3.BottomSheetDefaults.SheetMaxWidth,
        containerColor = AppColors.bg,
    ) {
        RideCardShareContent(
            data, link,
            onDone = { scope.launch { sheetState.hide() }.invokeOnCompletion { onClose() } },
            args = args,
        )
    }
}
