/*
 * Runs the first-ride claim flow for one navigation as Compose state. start() runs once: it takes
 * a staged phase, hides the card when there are fewer than two track points, or fetches route
 * detail and lets FirstRideClaimPhase.afterDetail choose the phase. tapClaim() then either sets
 * loginWanted or launches claim(), which uploads the trace and maps the result through afterClaim.
 * pickName() records the anonymity choice and, unless staged, submits it, then refreshes Won
 * through updateWon. All coroutines share one main-immediate scope, so the state writes happen on
 * the main thread.
 */
package cn.galnevia.app.ui.navi

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.FirstRide
import cn.galnevia.app.data.FirstRideClaimBody
import cn.galnevia.app.data.FirstRideNameBody
import cn.galnevia.app.data.PhoneGate
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.data.TrackPoint
import cn.galnevia.app.ui.common.Haptics
import cn.galnevia.app.ui.tracks.FirstRideTrace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 一次导航的首骑认领状态机。
 *
 * 这里只管拿到详情、判定能不能抢、上传 [evidence]、显示结果、记住用户是不是要匿名。
 * 所有字段都是 compose state。
 *
 * [staged] + [stagedDetail] 供预览用:造一个模型直接拿到 phase + detail。
 */
class FirstRideClaimModel(
    val routeId: String,
    /** 本次导航记录下的轨迹点,认领时抽稀后上传。 */
    private val evidence: List<TrackPoint>,
    /** 非 null 时跳过拉详情、直接用这个阶段渲染(预览专用)。 */
    private val staged: FirstRideClaimPhase? = null,
    /** 初始详情(预览用)。 */
    stagedDetail: RouteDetail? = null,
    /** 非 null 时替代真实登录态(debug 用)。 */
    private val debugLoggedIn: Boolean? = null,
    /** 导航开始时是否已登录。 */
    val startedLoggedIn: Boolean = true,
    /** 路线名。 */
    val routeTitle: String = "",
    /** 导航开始时绑定的账号。 */
    val startedAccountId: String? = null,
) {
    /**
     * Makes start() idempotent: a second or later call returns at once, so detail is fetched at
     * most once.
     */
    private var started = false

    /** Compose 状态。 */
    var phase: FirstRideClaimPhase by mutableStateOf(FirstRideClaimPhase.Checking)
        private set

    /** 放烟花浮层要展示的首骑;认领成功时置上。 */
    var celebrate: FirstRide? by mutableStateOf(null)

    /** 路线详情:可空 —— 拉不到就当没详情(预览则由 [stagedDetail] 直接注入)。 */
    var detail: RouteDetail? by mutableStateOf(stagedDetail)
        private set

    /** 点认领发现没登录时置真 */
    var loginWanted: Boolean by mutableStateOf(false)

    /** 拉详情并判定阶段;只跑一次。 */
    fun start() {
        if (started) return
        started = true
        staged?.let {
            phase = it
            return
        }
        // A single point cannot form a trace, so the card hides without any network call.
        if (evidence.size < 2) {
            phase = FirstRideClaimPhase.Hidden
            return
        }
        scope.launch {
            // On any exception, detail keeps its earlier value and afterDetail gets no first ride
            // with the failure flag set to true.
            phase = try {
                val fetched = Api.service.routeDetail(routeId)
                detail = fetched
                FirstRideClaimPhase.afterDetail(fetched.firstRide, false, evidence.size, startedLoggedIn)
            } catch (e: Exception) {
                FirstRideClaimPhase.afterDetail(null, true, evidence.size, startedLoggedIn)
            }
        }
    }

    /** 轨迹抽稀不出两个点时落到 Hidden,别停在 Claiming。 */
    private suspend fun claim() {
        // 连点时第二个协程进来已是 Claiming,别重复上传
        if (phase == FirstRideClaimPhase.Claiming) return
        val trace = FirstRideTrace.upload(evidence)
        // This check comes before Claiming is set, so a trace that is too short goes straight to
        // Hidden and never shows a spinner.
        if (trace.size < 2) {
            phase = FirstRideClaimPhase.Hidden
            return
        }
        // Set before the suspending network call so that the guard at the top rejects a second
        // tap's coroutine.
        phase = FirstRideClaimPhase.Claiming
        // Both outcomes are wrapped in a Result, so afterClaim alone decides the next phase.
        val result = try {
            Result.success(Api.service.claimFirstRide(routeId, FirstRideClaimBody(trace)))
        } catch (e: Exception) {
            Result.failure(e)
        }
        val next = FirstRideClaimPhase.afterClaim(result)
        phase = next
        if (next is FirstRideClaimPhase.Won) {
            Haptics.success()
            celebrate = next.firstRide
            // 还没有详情时补拉一次;拉不到就保持为空
            detail ?: run { runCatching { Api.service.routeDetail(routeId) }.getOrNull() }?.let { detail = it }
        }
    }

    /** 主线程立即分发;SupervisorJob 让单个协程失败不牵连其他协程。 */
    private val scope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }
    /**
     * The debug override takes precedence, and ProfileStore is re-read on every access.
     */
    val loggedIn: Boolean get() = debugLoggedIn ?: ProfileStore.isLoggedIn()

    /**
     * Null means no pick has been made yet; true means anonymous.
     */
    var choice: Boolean? by mutableStateOf(null)
        private set
    var saving: Boolean by mutableStateOf(false)
        private set
    var saveFailed: Boolean by mutableStateOf(false)
        private set
    /**
     * Needs a logged-in start plus one of the same three phases that tapClaim accepts.
     */
    val canResumeAfterLogin get() = startedLoggedIn &&
        (phase == FirstRideClaimPhase.Ready ||
         phase == FirstRideClaimPhase.Expired ||
         phase == FirstRideClaimPhase.NetworkFailed)

    fun debugCelebrate(ride: FirstRide) { celebrate = ride }

    /** 点认领:已登录直接上传,未登录置 [loginWanted]。 */
    fun tapClaim() {
        // Any other phase, including Claiming, ignores the tap.
        if (phase != FirstRideClaimPhase.Ready && phase != FirstRideClaimPhase.NetworkFailed &&
            phase != FirstRideClaimPhase.Expired) return
        if (!loggedIn) loginWanted = true
        else scope.launch { claim() }
    }

    /**
     * Staged models never send the name choice to the server.
     */
    val offline get() = staged != null

    /** 名字选定:本地立刻记下,非离线时后台提交;失败后允许重选。 */
    fun pickName(anonymous: Boolean) {
        if (saving) return
        // For example, with choice = true and saveFailed = false, a new pick is ignored;
        // re-picking is allowed only after a failed save.
        if (choice != null && !saveFailed) return
        choice = anonymous; saveFailed = false
        if (!offline) {
            saving = true
            scope.launch {
                try {
                    val ride = PhoneGate.guarded(false) {
                        Api.service.setFirstRideAnonymous(routeId, FirstRideNameBody(anonymous)).firstRide
                    }
                    // ride == null 时本地选择保留
                    if (ride != null) updateWon(ride)
                } catch (_: Exception) {
                    // choice is kept, but the flag reopens the guard above so the user can pick
                    // again.
                    saveFailed = true
                } finally { saving = false }
            }
        }
    }

    /** 用服务端返回的首骑刷新 Won 阶段与烟花浮层。 */
    private fun updateWon(ride: FirstRide) {
        // Only a Won phase is replaced; any other phase stays as it is.
        if (phase is FirstRideClaimPhase.Won) phase = FirstRideClaimPhase.Won(ride)
        // The overlay updates only if it is already showing, so a null celebrate stays null.
        celebrate?.let { celebrate = ride }
    }
}
