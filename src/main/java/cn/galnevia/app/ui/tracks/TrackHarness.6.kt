package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.Composable
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.data.TrackPoint

/**
 * Holds at most three tracks; cannedTrack calls first(), which throws if this is empty.
 */

@Composable
fun TrackPublishHarness(state: String) {
}

// First demo track with its distance recomputed from the given points.
private fun cannedTrack(points: List<TrackPoint>) = demoTracks.first().copy(
    distanceM = TrackMath.distanceM(points),
)
