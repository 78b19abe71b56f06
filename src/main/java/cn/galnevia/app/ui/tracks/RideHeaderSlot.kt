package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.Composable

import cn.galnevia.app.data.RecordedTrack

/**
 * The ride header. The title shows only outside the save step and before the track
 * is saved; the trip log entry is offered only while not recording.
 */
internal class RideHeaderSlot(
    private val onBack: () -> Unit,
    private val saveStep: Boolean,
    private val savedTrack: RecordedTrack?,
    private val onOpenTripLog: () -> Unit,
    private val recording: Boolean,
) {
    @Composable
    operator fun invoke() {
        // A null onOpenTripLog withholds the trip log during recording; the title hides once the
        // save step starts or a track exists.
        RideHeader(
            onBack = onBack,
            showTitle = !saveStep && savedTrack == null,
            onOpenTripLog = if (recording) null else onOpenTripLog,
            recording = recording,
        )
    }
}
