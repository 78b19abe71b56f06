/*
 * Saves the recorder's track under the given title and publishes its points, track and id into the
 * caller's state. It then ends the save step and may raise the cloud-sync prompt.
 */
package cn.galnevia.app.ui.tracks

import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.RideLedgerConsent
import cn.galnevia.app.data.TrackPoint

internal suspend fun saveCurrentTrack(
    title: String,
    savedPoints: MutableState<List<TrackPoint>>,
    savedTrack: MutableState<RecordedTrack?>,
    savedTrackId: MutableState<String?>,
    saveStep: MutableState<Boolean>,
    askCloud: MutableState<Boolean>,
) {
    // The snapshot is taken before saveAs, so savedPoints holds the points as they stood before
    // saving.
    val points = TrackRecorder.snapshot()
    val saved = TrackRecorder.saveAs(title)
    savedPoints.value = points
    savedTrack.value = saved
    savedTrackId.value = saved.id
    saveStep.value = false
    // 需要时弹出云端同步询问。
    if (RideLedgerConsent.shouldAskNow()) askCloud.value = true
}
