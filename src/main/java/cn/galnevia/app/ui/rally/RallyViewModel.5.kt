package cn.galnevia.app.ui.rally

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.PhoneGate
import cn.galnevia.app.data.RallyAck
import cn.galnevia.app.data.RallyCodeResult
import cn.galnevia.app.data.RallyLocalStore
import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.data.carryingCoords
import cn.galnevia.app.data.keepsPin
import cn.galnevia.app.data.withoutCoords
import cn.galnevia.app.rally.intercom.IntercomLeaveReason
import cn.galnevia.app.rally.intercom.IntercomProvider
import cn.galnevia.app.ui.common.apiErrMsg
import cn.galnevia.app.ui.common.apiFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

// Members used here and declared elsewhere in this class:
//   var state: RallyUiState (private set)
//   var snapshot: RallySnapshot? (private set)
//   var busy: Boolean (private set)
//   var disabledNotice: String?
//   var consecutiveFailures: Int (private set)
//   var needLoginBanner: Boolean
//   fun ensurePolling()
//   suspend fun poll(first: Boolean)
//   fun showToast(text: String, kind: ToastKind, haptic: Boolean)
class RallyViewModel(
    val rideId: String,
    private val scope: CoroutineScope,
) {

    private var polling: Boolean = false

    /**
     * When the incoming snapshot has members without a position, members that keep their pin
     * take the coordinates they had in the live snapshot of the same ride.
     */
    private fun merged(incoming: RallySnapshot): RallySnapshot {
        val live = RallyLive.snapshot
        // Coordinates are carried only from a live snapshot of this same ride. With no live
        // snapshot, the incoming one is used as is.
        if (live == null || RallyLive.rideId != rideId) return incoming
        val cur = incoming.members
        // Nothing to carry over while every member reports a position.
        if (cur.none { it.lat == null }) return incoming
        val prev = live.members.associateBy { it.userId }
        // A member keeps its incoming data if it is missing from the live snapshot or does not
        // keep its pin.
        return incoming.copy(members = cur.map { m -> prev[m.userId]?.takeIf { m.keepsPin }?.let { m.carryingCoords(it) } ?: m })
    }

    /** Drops every member's coordinates from the snapshot (and the Ready state showing it). */
    private fun scrubCoords() {
        val s = snapshot ?: return
        val bare = s.copy(members = s.members.map { it.withoutCoords() })
        snapshot = bare
        (state as? RallyUiState.Ready)?.let { state = RallyUiState.Ready(bare) }
    }

    /**
     * Maps a failed poll to the screen: 404 and 410 end the ride locally, 401 asks for a new
     * sign-in, 429 stops nothing; anything else counts as one more consecutive failure.
     */
    private fun handle(e: Exception, first: Boolean) {
        // Non-HTTP failures give a null code and fall through to the failure count.
        val code = (e as? HttpException)?.code()

        when (code) {
            404 -> {
                // The state is set before scrubCoords, so scrubCoords finds no Ready state and
                // leaves NotMember in place.
                state = RallyUiState.NotMember()
                polling = false
                RallyForegroundService.stop(rideId)
                scrubCoords()
                RallyLocalStore.forget(rideId)
                IntercomProvider.noteRideGone(rideId, IntercomLeaveReason.Removed)
                return
            }

            410 -> {
                state = RallyUiState.Ended
                polling = false
                RallyForegroundService.stop(rideId, RallyLive.Terminal.ENDED)
                scrubCoords()
                RallyLocalStore.forget(rideId)
                IntercomProvider.noteRideGone(rideId, IntercomLeaveReason.Ended)
                return
            }

            401 ->
                if (first && snapshot == null) {
                    state = RallyUiState.NeedLogin
                    polling = false
                    return
                } else {
                    // Live 401: keep the loaded snapshot on screen and show the re-sign-in banner.
                    polling = false
                    needLoginBanner = true
                    return
                }
            // 429 is not counted in consecutiveFailures and leaves the state as it is.
            429 -> return
        }

        consecutiveFailures++
        if (snapshot == null) state = RallyUiState.Failed(e.apiFailure("网络不给力,请稍后重试"))
        else if (first) showToast("没刷新成功 —— 这是上一次拿到的队伍状态。", ToastKind.FAILURE, false)
    }

    /**
     * When the backend reports sharing as disabled: parks the notice, switches to the Disabled
     * state, stops all foreground sharing and scrubs coordinates, then yields null.
     */
    private fun <T> T.rallyResult(disabled: T.() -> Boolean?, notice: T.() -> String?): T? {
        // A null flag counts as not disabled. Only an explicit true takes this path.
        if (disabled() != true) return this

        // Fallback notice for when the backend gives none.
        val s = notice() ?: "位置共享已暂停"
        disabledNotice = s

        state = RallyUiState.Disabled(s)

        // Stops foreground sharing for every ride, not just this one.
        RallyForegroundService.stopAll()

        scrubCoords()
        // Returning null lets callers bail out with "?: return@action" before any local change.
        return null
    }

    /** Disabled check for the plain acknowledgements of leave and close. */
    private fun ack(a: RallyAck) = a.rallyResult(RallyAck::disabled, RallyAck::notice)

    /**
     * Action shape: [busy] blocks a second tap until the call settles, and a failure surfaces
     * a toast built from [failMsg].
     */
    private fun action(failMsg: String, body: suspend () -> Unit) =
        scope.launch {
            // The check and set happen inside the launched coroutine, so a second tap sees busy
            // only once the first coroutine has started.
            if (busy) return@launch
            busy = true
            try {
                // The outbound call and its local mutation run inside NonCancellable so a
                // request already sent still finishes its local changes.
                withContext(NonCancellable) {
                    body()
                }
            } catch (e: Exception) {
                showToast(e.apiErrMsg(failMsg), ToastKind.FAILURE)
            } finally {
                // Cleared in finally so a failed call never leaves the actions blocked.
                busy = false
            }
        }

    /** Opens location sharing for this ride through the phone gate, then starts polling. */
    fun open() =
        action("开启失败,请稍后重试") {
            PhoneGate.guarded<RallyCodeResult> {
                Api.service.rallyOpen(rideId)
            }.rallyResult(RallyCodeResult::disabled, RallyCodeResult::notice) ?: return@action
            // The ride is remembered only after the open call succeeded and was not reported as
            // disabled.
            RallyLocalStore.remember(rideId)
            RallyLocalStore.markSharePrompt(rideId)
            poll(first = true)
            ensurePolling()
        }

    /** Replaces the ride's code; the old one stops working. */
    fun resetCode() =
        action("重置失败,请稍后重试") {
            val reply = Api.service.rallyResetCode(rideId)
            reply.rallyResult(RallyCodeResult::disabled, RallyCodeResult::notice)
                ?: return@action
            showToast("已换新码 —— 旧码立刻失效,记得把新码发给队友。", ToastKind.SUCCESS)
            // Re-polls right away instead of waiting for the next scheduled poll.
            poll(first = true)
        }

    /** Leaves the ride and clears everything kept for it locally. */
    fun leave() =
        action("退出失败,请稍后重试") {
            val reply = Api.service.rallyLeave(rideId)
            ack(reply) ?: return@action
            polling = false
            RallyForegroundService.stop(rideId)
            scrubCoords()
            RallyLocalStore.forget(rideId)
            IntercomProvider.noteRideGone(rideId, IntercomLeaveReason.Removed)
            // Set last, after scrubCoords, so the Ready state that scrubCoords rewrites is
            // replaced.
            state = RallyUiState.NotMember(NotMemberReason.LEFT)
        }

    /** Ends the ride for everyone and clears everything kept for it locally. */
    fun close() =
        action("结束失败,请稍后重试") {
            val reply = Api.service.rallyClose(rideId)
            ack(reply) ?: return@action
            polling = false
            RallyForegroundService.stop(rideId, RallyLive.Terminal.ENDED)
            scrubCoords()
            RallyLocalStore.forget(rideId)
            IntercomProvider.noteRideGone(rideId, IntercomLeaveReason.Ended)
            state = RallyUiState.Ended
        }
}
