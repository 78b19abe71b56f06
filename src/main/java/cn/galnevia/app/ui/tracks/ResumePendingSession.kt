/*
 * Once the auto-resume decision settles, restarts an interrupted recording when permission is
 * granted; otherwise it marks the denial as seen and hands the pending session to recover for the
 * UI.
 */
package cn.galnevia.app.ui.tracks

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.galnevia.app.data.PendingSession
import cn.galnevia.app.data.TrackStore

internal suspend fun resumePendingSession(
    ctx: Context,
    perm: MutableState<TrackPerm>,
    recover: MutableState<PendingSession?>,
    denialSeen: MutableState<Boolean>,
) {
    // 先等自动恢复的决策落定，再检查是否有待恢复的会话。
    RideAutoResume.awaitDecided()
    // An active recording wins, and the pending session is left as it is.
    if (TrackRecorder.isRecording) return
    val pending = TrackStore.pendingSession() ?: return
    if (perm.value == TrackPerm.GRANTED) {
        TrackRecorder.restore(ctx, pending.startMs, pending.points, pending.tripId)
        recover.value = null
    } else { denialSeen.value = true; recover.value = pending }
}
