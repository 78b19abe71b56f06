/*
 * Decides at most once per process whether a saved ride session should be restored into
 * TrackRecorder. run asks decide, which needs no ride already held, fine location granted, a
 * stored session, and TrackSessionLog's approval. It then waits for the app to reach the
 * foreground and restores the session. skip and run both complete the decided deferred, so
 * awaitDecided callers resume whichever path is taken.
 */
package cn.galnevia.app.ui.tracks

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import cn.galnevia.app.data.PendingSession
import cn.galnevia.app.data.TrackSessionLog
import cn.galnevia.app.data.TrackStore
import cn.galnevia.app.navi.NaviDebug
import kotlinx.coroutines.CompletableDeferred

object RideAutoResume {
    /**
     * Set before any work, so a second run, or a run after skip, returns false at once.
     */
    private var checked = false

    private val decided = CompletableDeferred<Unit>()

    suspend fun awaitDecided() = decided.await()

    fun skip() {
        checked = true
        decided.complete(Unit)
    }

    suspend fun run(ctx: Context, awaitForeground: suspend () -> Unit): Boolean {
        if (checked) return false
        checked = true
        try {
            // Any exception thrown while deciding is treated the same as having nothing to resume.
            val pending = runCatching { decide(ctx, System.currentTimeMillis()) }.getOrNull()
                ?: return false
            awaitForeground()
            // Checked again because a ride may have started while waiting for the foreground.
            if (TrackRecorder.holdsRide) return false
            TrackRecorder.restore(ctx, pending.startMs, pending.points, pending.tripId)
            NaviDebug.note("轨迹录制:进程重建后自动续上(${pending.points.size} 点)")
            return TrackRecorder.isRecording
        } finally {
            // In finally, so awaiters are released even on an early return or an exception.
            decided.complete(Unit)
        }
    }

    private suspend fun decide(ctx: Context, nowMs: Long): PendingSession? {
        if (TrackRecorder.holdsRide) return null
        val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) return null
        val pending = TrackStore.readSession() ?: return null
        if (!TrackSessionLog.shouldAutoResume(nowMs, pending)) return null
        return pending
    }
}
