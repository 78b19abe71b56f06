package cn.galnevia.app.ui.rally

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RallyLocalStore
import cn.galnevia.app.data.RallyShareOffOutbox
import cn.galnevia.app.ui.common.Haptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Prompt asking whether to keep sharing location in a Rally the server still reports as
 * shared by this account, with a way to stop sharing from the prompt itself.
 */
object RallyResumePrompt {

    /**
     * 600,000 ms is 10 minutes.
     */
    private const val ASK_COOLDOWN_MS = 600_000L

    data class Pending(val rideId: String, val title: String?)

    /** Non-null → the modal is on screen. */
    var pending by mutableStateOf<Pending?>(null)
        private set

    /** True while [stopSharing] is running; [stopSharingNow] ignores calls meanwhile. */
    var stopping by mutableStateOf(false)
        private set

    // Used by [stopSharingNow] to run [stopSharing] for a non-suspending caller.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // The rideId the user was last asked about in this process, and the monotonic time
    // ([SystemClock.elapsedRealtime]) of that ask. Used by [checkIfNeeded] to avoid
    // re-asking about the same ride within [ASK_COOLDOWN_MS]. Never reset.
    private var askedRideId: String? = null
    private var askedAtMs: Long = 0L

    /**
     * Opens the prompt if the server says this account is still sharing in a Rally.
     *
     * Skipped when the prompt is already open, the user is signed out, there is no
     * locally stored sharing ride, that ride is already reporting on this device or
     * queued in [RallyShareOffOutbox], or the same ride was asked about within
     * [ASK_COOLDOWN_MS]. If the server says sharing is off (or gives no ride id), the
     * locally stored sharing ride is forgotten.
     *
     * A failed server call is skipped silently, leaving [pending] unchanged.
     */
    suspend fun checkIfNeeded() {
        if (pending != null) return
        if (!ProfileStore.isLoggedIn()) return
        val stored = RallyLocalStore.lastSharingRideId ?: return
        if (RallyLive.reporting(stored)) return // already reporting on this device
        if (RallyShareOffOutbox.contains(stored)) return // share-off queued for retry
        val now = SystemClock.elapsedRealtime()
        // Compares the locally stored id, while askedRideId holds the server's id, so the cooldown
        // only applies when the two match. A zero askedAtMs means no ask has happened yet.
        if (askedRideId == stored && askedAtMs != 0L && now - askedAtMs < ASK_COOLDOWN_MS) return
        // A thrown error and a null result both end the check with no state changed.
        val state = runCatching { Api.service.myRallySharing() }.getOrNull() ?: return
        if (state.sharing && !state.rideId.isNullOrBlank()) {
            // Nothing to ask if the server's ride is already reporting or queued for share-off.
            if (RallyLive.reporting(state.rideId)) return
            if (RallyShareOffOutbox.contains(state.rideId)) return
            askedRideId = state.rideId
            // The time is read again after the network call, so the cooldown counts from when the
            // prompt appears.
            askedAtMs = SystemClock.elapsedRealtime()
            // A blank or whitespace-only title becomes null.
            pending = Pending(state.rideId, state.title?.trim()?.takeIf { it.isNotEmpty() })
        } else {
            // Not sharing server-side (or no ride id) — forget the stale local cache too.
            RallyLocalStore.lastSharingRideId = null
        }
    }

    /** Take the prompt down without stopping anything. */
    fun dismiss() {
        // The cooldown fields are left as they are, so a dismissed ride is not asked about again
        // for 10 minutes.
        pending = null
    }

    /** Whether the pending ride is still neither reporting nor queued for share-off. */
    fun stillHolds(p: Pending): Boolean =
        !RallyLive.reporting(p.rideId) && !RallyShareOffOutbox.contains(p.rideId)

    /** Shows the modal for the given ride without a server check. */
    internal fun fixturePending(rideId: String, title: String?) {
        pending = Pending(rideId, title)
    }

    /** Fire-and-forget [stopSharing] for a non-suspending caller. */
    fun stopSharingNow() {
        if (stopping) return
        scope.launch { stopSharing() }
    }

    /**
     * Stop sharing location for the prompted Rally: stops the foreground service, queues
     * the share-off in [RallyShareOffOutbox] and tries to send it, then clears the local
     * sharing ride and the prompt. Plays [Haptics.error] if the send failed.
     */
    suspend fun stopSharing() {
        // With no prompt open there is nothing to stop, and stopping stays false.
        val p = pending ?: return
        stopping = true
        try {
            // Order matters. The service stops before the share-off is queued so it sends no more
            // reports. The share-off is queued before the send, so a failed send stays in the
            // outbox, where checkIfNeeded sees it and does not prompt again.
            withContext(NonCancellable) {
                // Runs to completion even if the caller is cancelled.
                RallyForegroundService.stop(p.rideId)
                RallyShareOffOutbox.enqueue(p.rideId, ProfileStore.accountId)
                Haptics.warning()
                val sent = RallyShareOffOutbox.flush(p.rideId)
                if (!sent) Haptics.error()
            }
            RallyLocalStore.lastSharingRideId = null
            pending = null
        } finally {
            // Reset even if a step throws, so a later stopSharingNow is not ignored.
            stopping = false
        }
    }
}
