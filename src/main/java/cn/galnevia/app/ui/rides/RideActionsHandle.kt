/*
 * Turns ride actions into callbacks that change a shared RideActionsState, launch coroutines on
 * the given scope, and report results through RideActionEvents or toasts. actionsFor builds one
 * RideActions bundle per ride. Most entries only set a state field (sharing, linking, deleting,
 * reporting, filling) for the UI to react to. interest, navigateMeet and block do network or
 * location work. Actions that need an account check ProfileStore.isLoggedIn first and call
 * onNeedLogin instead.
 */
package cn.galnevia.app.ui.rides

import android.content.Context
import android.widget.Toast

import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.BlockBody
import cn.galnevia.app.data.InterestBody
import cn.galnevia.app.data.LastFix
import cn.galnevia.app.data.PhoneGate
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RideInvite
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.ui.common.apiErrMsg
import cn.galnevia.app.ui.common.blockableAuthor
import cn.galnevia.app.ui.rally.RideActions

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 组合控制句柄。 */
class RideActionsHandle(
    val state: RideActionsState,
    val scope: CoroutineScope,
    private val ctx: Context,
    private val onNeedLogin: () -> Unit,
    val events: RideActionEvents,
) {
    fun toast(msg: String) = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
    /**
     * True only while navigateMeet is locating for this ride, because it sets locatingRideId
     * before locating and clears it in finally.
     */
    fun navBusy(rideId: String) = state.locatingRideId == rideId

    /** 开始新建,可带模板预填;未登录则转去登录。 */
    fun startCreate(prefill: RideInvite? = null) {
        // When not logged in, createPrefill and creating stay unchanged.
        if (!ProfileStore.isLoggedIn) { onNeedLogin(); return }
        state.createPrefill = prefill
        state.creating = true
    }

    /**
     * Optional entries are null when the ride lacks data: navigateMeet needs both meetLat and
     * meetLon, and reportUser and block need a non-null id from blockableAuthor. fillMeet and
     * fillEnd do nothing when rallyFull is null; their boolean picks the meet point (true) or the
     * end point (false).
     */
    fun actionsFor(ride: RideInvite): RideActions {
        val authorId = blockableAuthor(ride.initiatorUserId)
        return RideActions(
            interest = { interest(ride) },
            navigateMeet = if (ride.meetLat != null && ride.meetLon != null) {
                { navigateMeet(ride) }
            } else null,
            share = { state.sharing = ride },
            linkRoute = { state.linking = ride },
            delete = { state.deleting = ride },
            report = {
                if (ProfileStore.isLoggedIn) state.reporting = ride else onNeedLogin()
            },
            reportUser = if (authorId != null) {
                {
                    if (ProfileStore.isLoggedIn) state.reportingUser = authorId else onNeedLogin()
                }
            } else null,
            block = if (authorId != null) { { block(ride, authorId) } } else null,
            fillMeet = {
                if (ride.rallyFull != null) state.filling = RideCoordFill(ride, true)
            },
            fillEnd = {
                if (ride.rallyFull != null) state.filling = RideCoordFill(ride, false)
            },
            again = { startCreate(ride) },
        )
    }

    private fun interest(ride: RideInvite) {
        if (!ProfileStore.isLoggedIn) { onNeedLogin(); return }
        scope.launch {
            try {
                // 仅在尚未表态想跑时经 PhoneGate 把关
                val interested = PhoneGate.guarded(!ride.myInterested) {
                    Api.service.rideInterest(ride.id, InterestBody(nickname = ProfileStore.nickname))
                }
                // The response carries the new interested count and the user's own flag, which are
                // passed on so the caller can update this ride.
                events.onInterest(ride.id, interested.interestedCount, interested.myInterested)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                Toast.makeText(ctx, apiErrMsg(e, "操作失败,稍后再试"), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** 跳到集合点(复用线路导航),出发地取当前位置。 */
    private fun navigateMeet(ride: RideInvite) {
        val lat = ride.meetLat ?: return; val lon = ride.meetLon ?: return
        // Allows one meet navigation at a time: returns while any ride is still locating or a
        // navPlan is still set.
        if (state.locatingRideId != null || state.navPlan != null) return
        scope.launch {
            state.locatingRideId = ride.id
            try {
                // 用 LastFix 取当前位置
                val from = LastFix.locateOnce(ctx)
                // With no fix, the user gets a long toast and no plan is set; finally still clears
                // locatingRideId.
                if (from == null) {
                    Toast.makeText(ctx,
                        "还没拿到你的位置 —— 到开阔处等一会儿,或检查定位开关", Toast.LENGTH_LONG).show()
                    return@launch
                }
                // A blank meetPoint name falls back to the generic label.
                val to = AiPlanPt(lat, lon, ride.meetPoint.ifBlank { "集合点" })
                state.navPlan = SegmentPlan.single(from, to, "去集合点,整条一次跑完")
            } finally {
                // Runs on success, missing fix, exception or cancellation, so navBusy cannot stay
                // true.
                state.locatingRideId = null
            }
        }
    }

    /** 拉黑发起人:成功后通知 onBlocked,并 toast 结果。 */
    private fun block(ride: RideInvite, uid: String) {
        if (!ProfileStore.isLoggedIn) { onNeedLogin(); return }
        scope.launch {
            // Any exception from the call counts as failure. onBlocked fires only on success,
            // while a toast is shown either way.
            val ok = runCatching {
                Api.service.blockUser(BlockBody(targetUserId = uid))
            }.isSuccess
            if (ok) events.onBlocked(uid)
            Toast.makeText(
                ctx,
                if (ok) "已拉黑「${ride.initiatorNickname}」,其内容对你不再显示" else "操作失败,请稍后再试",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
