/*
 * Keeps the first-ride claim for one navigation in a process-wide singleton with two slots.
 * current is set by begin and cleared by end, endUnlessParked or parking. parked is Compose state
 * that parkForLogin fills just before a login detour. parkedForResume returns the parked claim
 * only within two hours of parking, and only if the account that started the ride (when one was
 * recorded) still matches; otherwise it drops the claim. FirstRideShareHost reads current first
 * and falls back to parked.
 */
package cn.galnevia.app.ui.navi

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.TrackPoint

/**
 * 一次导航期间持有首骑申请凭据的短生命周期单例。
 *
 * 去登录前可把凭据暂存为 [parked]，登录后在期限内经 [parkedForResume] 取回。
 */
object FirstRideSession {

    /** 本次导航的首骑申请凭据；未开始或轨迹点不足时为 `null`。 */
    @Volatile
    var current: FirstRideClaimModel? = null
        private set

    /**
     * Time in milliseconds of the last park; it only means something while parked is non-null, and
     * it is checked in parkedForResume.
     */
    private var parkedAtMs = 0L

    /** 登录前暂存的凭据，作为 Compose 状态供界面观察。 */
    var parked by mutableStateOf<FirstRideClaimModel?>(null)
        private set

    /** 开始一次首骑凭据：清掉暂存；轨迹点不足两个时不建凭据。 */
    fun begin(
        routeId: String,
        evidence: List<TrackPoint>,
        startedLoggedIn: Boolean = true,
        routeTitle: String = "",
        startedAccountId: String? = null,
    ): FirstRideClaimModel? {
        parked = null
        current = if (evidence.size >= 2) FirstRideClaimModel(
            routeId, evidence, startedLoggedIn = startedLoggedIn,
            routeTitle = routeTitle, startedAccountId = startedAccountId,
        ) else null
        return current
    }

    /** 清除当前与暂存的凭据。 */
    fun end() { current = null; parked = null }

    /** 去登录前暂存当前凭据；无法在登录后恢复时直接结束。 */
    fun parkForLogin(): Boolean {
        val c = current
        // Parking moves the claim rather than sharing it, since current is nulled. A claim that
        // cannot resume goes through end(), which also wipes any older parked claim.
        if (c != null && c.canResumeAfterLogin) { parked = c; parkedAtMs = System.currentTimeMillis(); current = null; return true }
        end(); return false
    }

    internal fun parkModelForTest(m: FirstRideClaimModel, now: Long) {
        parked = m
        parkedAtMs = now
        current = null
    }

    /** 只清当前凭据，保留暂存。 */
    fun endUnlessParked() { current = null }

    /** 取可恢复的暂存凭据；超期或账号不符时丢弃并返回 `null`。 */
    fun parkedForResume(
        now: Long = System.currentTimeMillis(),
        accountId: String? = ProfileStore.accountId,
    ): FirstRideClaimModel? {
        val p = parked ?: return null
        // Example: parked at t, a call at t + 7,200,001 ms exceeds the limit and drops the claim,
        // while t + 7,200,000 ms still passes.
        if (now - parkedAtMs > PARK_TTL_MS) { parked = null; return null }
        // A claim with no starting account resumes for anyone; otherwise the current account must
        // equal it, so a null current account drops the claim.
        if (p.startedAccountId != null && p.startedAccountId != accountId) {
            parked = null; return null
        }
        return p
    }

    fun endParked() { parked = null }

    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms, i.e. two hours.
     */
    private const val PARK_TTL_MS = 2L * 60L * 60L * 1000L
}

/** 首骑分享卡的宿主:当前(或登录前暂存)的首骑凭据已认领成功时出分享底单。 */
@androidx.compose.runtime.Composable
internal fun FirstRideShareHost(onClose: () -> Unit, model: FirstRideClaimModel? = FirstRideSession.current ?: FirstRideSession.parked) {
    val m = model ?: return
    // Any phase other than Won passes a null date to FirstRideDate.text.
    val won = m.phase as? FirstRideClaimPhase.Won
    cn.galnevia.app.ui.share.FirstRideShareSheet(m.routeId, m.routeTitle, FirstRideDate.text(won?.firstRide?.date), m.detail, onClose)
}
