/*
 * Hosts one navigation session: it mounts the SDK's route-guide view at the bottom of a
 * `FrameLayout` and stacks the app's layers above it. Guide and voice callbacks arrive through
 * `NaviActivityHost` and `NaviVoice.BannerPort` and are posted to the main handler. Each posted
 * action rechecks `dead` and `summaryShown`, because the session can end between posting and
 * running. Mid-ride re-planning ("relay") covers the guide with a card, requests a new plan, and
 * either remounts the guide view or falls back to the old route on failure or timeout. Every exit
 * path goes through `quitNavi`/`endNavigation`, which stop the SDK, the session companion and the
 * layers. The ride is then credited once, and the page either finishes or swaps its content for
 * the Compose arrival summary.
 */
package cn.galnevia.app.ui.navi

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.data.RideCredit
import cn.galnevia.app.data.RideLedger
import cn.galnevia.app.data.RiderStats
import cn.galnevia.app.navi.NaviActivityHost
import cn.galnevia.app.navi.NaviCompanion
import cn.galnevia.app.navi.NaviDebug
import cn.galnevia.app.navi.NaviDayNight
import cn.galnevia.app.navi.NaviDebugFlags
import cn.galnevia.app.navi.NaviEntry
import cn.galnevia.app.navi.NaviPlanMode
import cn.galnevia.app.navi.NaviQuitPolicy
import cn.galnevia.app.navi.NaviResumeStore
import cn.galnevia.app.navi.NaviRiderViaCallback
import cn.galnevia.app.navi.NaviRoadSwitcher
import cn.galnevia.app.navi.NaviVehicle
import cn.galnevia.app.navi.NaviVoice
import cn.galnevia.app.navi.RoadType
import cn.galnevia.app.navi.RoutePlanInFlight
import cn.galnevia.app.navi.SupplyBadge
import cn.galnevia.app.ui.rally.RallyLive
import cn.galnevia.app.ui.theme.GalneViaTheme
import cn.galnevia.app.ui.tracks.NavCredit
import cn.galnevia.app.ui.tracks.NavRideSession
import cn.galnevia.app.ui.tracks.NavTrackLogger
import cn.galnevia.app.ui.tracks.TrackRecorder
import cn.galnevia.app.ui.tracks.navCreditOf
import cn.galnevia.app.ui.tracks.navSummaryTotals
import com.baidu.navisdk.adapter.BNRoutePlanNode
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * 导航页:挂导航 SDK 的引导视图,其上叠放本 App 的各层(接力横幅、补给胶囊、车队条与队友针、退出面板),
 * 退出后在同一页出抵达小结。由 [cn.galnevia.app.navi.NaviController] 起页,引导侧经 [NaviActivityHost] 找它。
 */
class NaviActivity : ComponentActivity(), NaviActivityHost {

    /**
     * Main-looper handler used for every posted callback, delayed notice, relay timeout and
     * arrival task.
     */
    internal val main = Handler(Looper.getMainLooper())

    /** 本程会话号(NaviCompanion.session)。 */
    private var session = 0L
    /**
     * Read from the intent; it decides ride crediting and is passed to the team layers and the
     * track logger.
     */
    internal var simulate = false
        private set
    /**
     * Fed to `NaviQuitPolicy` as part of the back-press state.
     */
    internal var quietExit = false
        private set
    private var dest = "终点"
    /**
     * Copied into the companion's `arrivedTag` only when the ride ended arrived.
     */
    private var arrivalTag: String? = null

    /** 页已结束(退出导航后不再响应引导回调)。 */
    internal var dead = false
        private set
    /** 接力算路进行中。 */
    internal var relaying = false
    /**
     * Pending relay timeout; it is removed when the relay settles or navigation ends.
     */
    internal var relayTimeout: Runnable? = null
    /**
     * Once true, SDK lifecycle forwarding, banners and back handling here stop; the page then
     * shows only the summary.
     */
    internal var summaryShown = false
        private set
    /**
     * Non-null while an arrival quit is scheduled, which keeps a repeated arrival callback from
     * scheduling a second one.
     */
    internal var arrivalTask: Runnable? = null
    internal var exitSheet: NaviExitSheetLayer? = null
        private set

    /**
     * Set by `endNavigation`; afterwards a guide-end callback from the SDK no longer triggers
     * `quitNavi`.
     */
    private var requestedExit = false
    override val exitRequestedByUs: Boolean get() = requestedExit

    private lateinit var root: FrameLayout
    private lateinit var guideHost: FrameLayout
    private var guideView: View? = null
    private var switchingView: ComposeView? = null
    private lateinit var relayBanner: RelayBannerLayer
    private lateinit var supply: SupplyCapsuleLayer
    private lateinit var teamBar: NaviTeamBarLayer
    private lateinit var teamPins: NaviTeamPins
    /**
     * Makes the first-resume bookkeeping in `onResume` run only once per page.
     */
    private var shownOnce = false
    /** 换引导视图时拆旧视图引起的引导结束,不当作退出。 */
    private var guideEndExpected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the early-finish branch, so `onDestroy` clears it on every path.
        onScreen = true
        val i = intent
        // The session number must match `NaviCompanion.session` below, or the page belongs to a
        // ride that is already over.
        session = i.getLongExtra("naviEntry", 0L)
        simulate = i.getBooleanExtra("simulate", false)
        quietExit = i.getBooleanExtra("quietExit", false)
        dest = i.getStringExtra("dest") ?: "终点"
        arrivalTag = i.getStringExtra("arrivalTag")
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // 导航会话已不在(进程重建或已退出):这一页没有可挂的引导
        if (!NaviCompanion.navigating || NaviCompanion.session != session) {
            NaviDebug.note("导航页起来时第 $session 程已不在导航中 → 关页")
            // Marking the page dead makes `onDestroy` skip the "page closed while navigating"
            // shutdown.
            dead = true
            finish()
            return
        }
        NaviEntry.pageCreated(session, this)

        // Views are added bottom to top: guide host, team bar, relay banner, supply overlay,
        // supply panel, then the exit sheet on top.
        root = FrameLayout(this)
        guideHost = FrameLayout(this)
        root.addView(guideHost, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        teamBar = NaviTeamBarLayer(this, i.getStringExtra("rallyRideId"), simulate)
        root.addView(teamBar.view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        relayBanner = RelayBannerLayer(this)
        root.addView(relayBanner.view)
        supply = SupplyCapsuleLayer(this)
        root.addView(supply.overlayView)
        root.addView(supply.panelView)
        val sheet = NaviExitSheetLayer(this)
        root.addView(sheet.view)
        exitSheet = sheet
        setContentView(root)

        // Cross-layer wiring: supply placement avoids team pins, and the relay banner reflows
        // around the team bar's column.
        teamPins = NaviTeamPins(this, simulate)
        supply.teamPinBoxes = { teamPins.screenBoxes().orEmpty() }
        relayBanner.leftObstaclePx = { teamBar.landColumnRightPx() }
        teamBar.onLandColumnChanged = { relayBanner.reflow() }

        // If the first mount fails, the entry is rolled back and `quitNavi` ends the session with
        // a summary.
        if (!mount()) {
            NaviEntry.pageMountFailed(session)
            remountFailed("起页")
            return
        }
        // Registered as host only after a successful mount, so guide callbacks never reach a page
        // without a guide view.
        NaviActivityHost.current = this
        // Seeds the day/night state from the last known flag (true becomes 2, false becomes 3), or
        // null when none is known.
        dayNight.begin(NaviCompanion.lastDayNight?.let { if (it) 2 else 3 })
        NaviVoice.banner = bannerPort
        teamBar.start()
        teamPins.start()
        supply.start(root)
        NaviForegroundService.start(this)
        NavTrackLogger.start(this, simulate)

        // Applied once now, then again whenever the remote landscape flag or the debug revision
        // changes.
        applyOrientation()
        lifecycleScope.launch {
            snapshotFlow { RemoteConfig.landscapeEnabled to NaviDebug.revision }
                .distinctUntilChanged()
                .collect(NaviOrientationCollector<Pair<Boolean, Int>>(this@NaviActivity))
        }
        onBackPressedDispatcher.addCallback(this, backCallback)
        scheduleStartNotices(i.getStringExtra("startNotice"), i.getBooleanExtra("startNoticeWarn", false),
            i.getStringExtra("approachNotice"))
    }

    /** 开场提示:先起步提示,再接驳提示,各占一个横幅时段。 */
    private fun scheduleStartNotices(start: String?, warn: Boolean, approach: String?) {
        // Example: with both notices, the start notice shows at 1500 ms and the approach notice at
        // 1500 + 5800 = 7300 ms; without a start notice, the approach notice shows at 1500 ms.
        var at = START_NOTICE_DELAY_MS
        start?.takeIf { it.isNotBlank() }?.let { t ->
            main.postDelayed({ if (!dead && !summaryShown) relayBanner.showNotice(t, warn) }, at)
            at += NOTICE_SLOT_MS
        }
        approach?.takeIf { it.isNotBlank() }?.let { t ->
            main.postDelayed({ if (!dead && !summaryShown) relayBanner.showNotice(t, false) }, at)
        }
    }

    /**
     * Voice-driven banners may arrive off the main thread, so each one is posted and checked again
     * at run time.
     */
    private val bannerPort = object : NaviVoice.BannerPort {
        override val showing: Boolean get() = !dead && relayBanner.isShowing()
        override fun show(text: String) { main.post { if (!dead && !summaryShown) relayBanner.showNotice(text, false) } }
        override fun showSupply(text: String, badge: SupplyBadge) {
            main.post { if (!dead && !summaryShown) relayBanner.showSupply(text, badge) }
        }
    }

    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // On the summary page this callback does nothing, and back is left to the summary's
            // own handler.
            if (summaryShown) return
            // An open supply panel consumes the first back press.
            if (!dead && supply.closePanel()) return
            val sheet = exitSheet
            // Snapshot of page and sheet conditions for the policy; "state saved" means the
            // lifecycle is below STARTED.
            val state = NaviQuitPolicy.State(
                pageGone = dead, finishing = isFinishing, stateSaved = lifecycle.currentState < Lifecycle.State.STARTED,
                sheetPresent = sheet != null, sheetAttached = sheet?.view?.isAttachedToWindow == true,
                sheetShowing = sheet?.showing == true, quietExit = quietExit,
            )
            when (val r = NaviQuitPolicy.route(RemoteConfig.naviQuitIntercept, state)) {
                // Both choices in the sheet end navigation; only "end ride" leads to the summary,
                // while "exit only" finishes the page.
                NaviQuitPolicy.Route.Ask, NaviQuitPolicy.Route.AskQuiet -> sheet?.show(
                    hasCheckinRoute = intent.getStringExtra("sourceRoute") != null,
                    sharingWithTeam = RallyLive.rideId != null,
                    onEndRide = { quitNavi(true, "骑手选「结束本次行程」") },
                    onExitOnly = { quitNavi(false, "骑手选「仅退出导航」") },
                    onDismiss = {},
                    quiet = r == NaviQuitPolicy.Route.AskQuiet,
                )
                is NaviQuitPolicy.Route.QuitNow -> quitNavi(true, r.why)
                // The SDK ends its own guidance; onGuideEnd then closes the trip.
                is NaviQuitPolicy.Route.HandToSdk -> {
                    NaviDebug.note("返回键:${r.why}")
                    runCatching { BaiduNaviManagerFactory.getRouteGuideManager().forceQuitNaviWithoutDialog() }
                }
                // Ignore still hides an exit sheet that is already showing.
                NaviQuitPolicy.Route.Ignore -> sheet?.takeIf { it.showing }?.hide()
            }
        }
    }

    /** 日 / 夜:状态栏图标跟随导航页的明暗;小结出来后不再变。 */
    private val dayNight = NaviDayNight()

    override fun onDayNightChanged(day: Boolean) {
        main.post {
            // `changed` returns null when no status-bar update is needed, for example after
            // `freeze()`.
            val light = dayNight.changed(day) ?: return@post
            WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = light
        }
    }

    override fun onStart() {
        super.onStart()
        // Lifecycle events reach the SDK guide only while guidance is live on this page.
        if (!dead && !summaryShown) runCatching { BaiduNaviManagerFactory.getRouteGuideManager().onStart() }
    }

    override fun onResume() {
        super.onResume()
        if (dead || summaryShown) return
        runCatching { BaiduNaviManagerFactory.getRouteGuideManager().onResume() }
        // First resume only: if `NaviEntry` has already rolled the session back, the resume record
        // and voice start are skipped.
        if (!shownOnce) {
            shownOnce = true
            // 判失败的这一程已由 NaviEntry 回滚关页
            if (!NaviEntry.pageShown(session)) return
            NaviResumeStore.commit(this, session)
            NaviVoice.navPageStarted()
        }
    }

    override fun onPause() {
        if (!dead && !summaryShown) runCatching { BaiduNaviManagerFactory.getRouteGuideManager().onPause() }
        super.onPause()
    }

    override fun onStop() {
        if (!dead && !summaryShown) runCatching { BaiduNaviManagerFactory.getRouteGuideManager().onStop() }
        super.onStop()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The banner is laid out again for the new configuration; the guard covers pages that
        // finished in `onCreate` before the layers existed.
        if (::relayBanner.isInitialized) relayBanner.reflow()
    }

    override fun onDestroy() {
        // 页被系统或别处关掉而导航还在:按「仅退出导航」收尾(轨迹收口在页外做完)
        if (!dead && !summaryShown && ::root.isInitialized) {
            // Totals are read before `endNavigation`, which stops the companion.
            val distance = NaviCompanion.traveledM.toInt()
            val duration = NaviCompanion.elapsedS.toInt()
            endNavigation("导航页销毁")
            // A standalone main scope is used because `lifecycleScope` is cancelled once the
            // activity is destroyed, and finishing the track must still complete.
            CoroutineScope(Dispatchers.Main).launch {
                val end = NavTrackLogger.finish(dest, evidenceWanted = false)
                creditRide(end, distance, duration, intent.getStringExtra("sourceRoute"))
            }
        }
        // Layer teardown is idempotent, so it is safe after `endNavigation` has already run it.
        teardownLayers()
        if (NaviActivityHost.current === this) NaviActivityHost.current = null
        NaviEntry.pageGone(this)
        onScreen = false
        cn.galnevia.app.link.RouteDeepLink.releaseParked()
        super.onDestroy()
    }

    /** 屏幕方向:调试强制横屏,或按远程配置 / 调试解锁跟随传感器,否则竖屏。 */
    internal fun applyOrientation() {
        // Example: landscape disabled remotely but debug revision 1 still unlocks sensor rotation;
        // forced landscape overrides both.
        val unlocked = RemoteConfig.landscapeEnabled || NaviDebug.revision > 0
        requestedOrientation = when {
            NaviDebug.landscapeForce -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            unlocked -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    // ===== 引导视图 =====

    /** 把 SDK 的引导视图挂到页上(接力后换成新路线的);挂不上返回 false。 */
    internal fun mount(): Boolean {
        val guide = BaiduNaviManagerFactory.getRouteGuideManager()
        // Any previous guide view is detached and destroyed before a new one is created.
        guideView?.let { old ->
            guideHost.removeView(old)
            // Tearing down the old view ends its guidance; that end is ours, not the rider's.
            guideEndExpected = true
            // The flag is set only around this call, so an `onGuideEnd` fired during it returns
            // before posting a quit.
            runCatching { guide.onDestroy(false) }
            guideEndExpected = false
        }
        guideView = null
        // Both callbacks are set before `onCreate`, so the new view starts with them in place.
        guide.setRoutePlanListener(NaviRiderViaCallback)
        guide.setNaviViewCallback(supply.slotCallback)
        val v = runCatching { guide.onCreate(this, NaviCompanion) }
            .onFailure { Log.w("galnevia", "引导视图创建失败: ${it.message}") }.getOrNull() ?: return false
        guideHost.addView(v, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        guideView = v
        // A successful mount also removes the relay cover card.
        switchingView?.let { root.removeView(it) }
        switchingView = null
        // A view created mid-lifecycle is advanced to the activity's current state, for example a
        // relay remount while resumed gets both onStart and onResume.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) runCatching { guide.onStart() }
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) runCatching { guide.onResume() }
        return true
    }

    /** 接力后引导视图挂不上:导航没法继续,收尾出小结。 */
    internal fun remountFailed(where: String) {
        // Any failure to mount a guide view ends the ride with a summary, since nothing can guide
        // the rider.
        Log.e("galnevia", "引导视图挂不上($where)")
        NaviDebug.note("❌ 引导视图挂不上($where)→ 结束导航")
        Toast.makeText(this, "导航出了点问题,已结束本次导航", Toast.LENGTH_LONG).show()
        quitNavi(true, "引导视图挂不上($where)")
    }

    // ===== 接力(程内重新规划) =====

    override fun relay(nodes: List<BNRoutePlanNode>, prefer: Int, vehicle: NaviVehicle, name: String, road: RoadType) {
        // Relay requests can come from any thread; the work runs on the main looper.
        main.post { startRelay(nodes, prefer, vehicle, name) }
    }

    private fun startRelay(nodes: List<BNRoutePlanNode>, prefer: Int, vehicle: NaviVehicle, name: String) {
        // On a page that is gone, the relay is reported to the switcher as a cancelled, unreported
        // failure, so it does not wait forever.
        if (dead || isFinishing || isDestroyed || summaryShown) {
            NaviRoadSwitcher.onReCalcFailed(report = false, timedOut = false, cancelled = true)
            return
        }
        // While true, restriction notices are refused.
        relaying = true
        // 切换期间盖上过渡卡,引导视图拆下等新路线
        val where = name.ifBlank { "下一段" }
        val cover = ComposeView(this).apply { setContent { RelayThemedContent(where)() } }
        switchingView?.let { root.removeView(it) }
        root.addView(cover, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        switchingView = cover
        // Mutable refs shared with the success handler: `settled` makes `fail` run its body at
        // most once, whether it is triggered by rejection, timeout or the handler.
        val ticket = Ref.LongRef()
        val settled = Ref.BooleanRef()
        val mgr = BaiduNaviManagerFactory.getRoutePlanManager()
        // Declared before `fail` so the closure can remove the handler request; it is assigned
        // right after.
        lateinit var handler: RelayOkHandler
        val fail: (Boolean, String, Boolean) -> Unit = { cancelled, why, timedOut ->
            if (!settled.element) {
                settled.element = true
                relayTimeout?.let { main.removeCallbacks(it) }
                relayTimeout = null
                runCatching { mgr.removeRequestByHandler(handler) }
                relaying = false
                NaviDebug.note("接力没成:$why")
                // 旧路线接着导,再等下一个信号
                if (!mount()) remountFailed("接力失败之后")
                else NaviRoadSwitcher.onReCalcFailed(report = !cancelled, timedOut = timedOut, cancelled = cancelled)
            }
        }
        handler = RelayOkHandler(ticket, this, settled, fail, Looper.getMainLooper())
        // Debug switch: it forces the next N relays to fail through the normal failure path.
        if (NaviDebugFlags.failRelays > 0) {
            NaviDebugFlags.failRelays--
            NaviDebug.note("调试:这次接力按失败处理(还剩 ${NaviDebugFlags.failRelays} 次)")
            main.post { fail(false, "调试:故意失败", false) }
            return
        }
        NaviDebug.note("接力算路:${nodes.size} 个节点 ${NaviPlanMode.describe(prefer, vehicle)} → $where")
        // A plan the engine refuses fails at once, without arming the timeout.
        if (!mgr.routePlan(nodes, prefer, NaviPlanMode.vehicleBundle(vehicle), handler)) {
            fail(false, "算路请求未被引擎接受", false)
            return
        }
        // The ticket records the accepted request in the shared in-flight registry for the handler
        // to use.
        ticket.element = RoutePlanInFlight.shared.accepted(RoutePlanInFlight.Source.RELAY)
        val t = Runnable { fail(false, "接力算路超时", true) }
        relayTimeout = t
        // If nothing settles within 45 s, the relay fails as timed out and the old route is
        // remounted.
        main.postDelayed(t, RELAY_TIMEOUT_MS)
    }

    // ===== NaviActivityHost =====

    override fun onArrivedDestination() {
        main.post {
            // Ignored if the page ended, the summary is up, or an arrival quit is already pending.
            if (dead || summaryShown || arrivalTask != null) return@post
            // 到达后稍等,让 SDK 的到达播报说完
            val r = NaviArrivalRunnable(this)
            arrivalTask = r
            main.postDelayed(r, ARRIVAL_QUIT_DELAY_MS)
        }
    }

    override fun hideRelayBanner(reason: String) {
        main.post { if (::relayBanner.isInitialized) relayBanner.hide(reason) }
    }

    override fun showGateNotice(text: String) {
        main.post { if (!dead && !summaryShown) relayBanner.showNotice(text, false) }
    }

    override fun showRelayBanner(text: String, goesExpress: Boolean) {
        main.post { if (!dead && !summaryShown) relayBanner.show(text, goesExpress) }
    }

    override fun showTeamNotice(text: String, warn: Boolean) {
        main.post { if (!dead && !summaryShown) relayBanner.showNotice(text, warn) }
    }

    override fun showRestrictionNotice(text: String): Boolean {
        // 横幅正被别的提示占着或在接力中时不弹,下个定位点再试
        if (dead || summaryShown || relaying || relayBanner.isShowing()) return false
        relayBanner.showRestriction(text)
        return true
    }

    override fun showRelayNotice(text: String, sticky: Boolean) {
        main.post { if (!dead && !summaryShown) relayBanner.showNotice(text, true, sticky) }
    }

    override fun stopNavigation(reason: String) {
        main.post { if (!dead && !summaryShown) quitNavi(false, reason) }
    }

    override fun onGuideEnd() {
        // This end comes from `mount` replacing the view, not from the rider or the SDK.
        if (guideEndExpected) return
        main.post { if (!dead && !requestedExit && !summaryShown) quitNavi(true, "导航引导结束(SDK 自己结束)") }
    }

    // ===== 收尾 =====

    /**
     * 退出导航。[summary] 为真时在本页出抵达小结,否则直接关页。
     */
    internal fun quitNavi(summary: Boolean, reason: String) {
        // Idempotent: later exits after the first one are ignored.
        if (dead || summaryShown) return
        NaviDebug.note("退出导航:$reason(${if (summary) "出小结" else "不出小结"})")
        // Arrival state and totals are captured before `endNavigation` resets the companion.
        val arrived = NaviCompanion.arrived
        val distance = NaviCompanion.traveledM.toInt()
        val duration = NaviCompanion.elapsedS.toInt()
        endNavigation(reason)
        // The arrival tag is left for `takeArrivedTag` only on arrival.
        if (arrived) arrivedTag = arrivalTag
        val routeId = intent.getStringExtra("sourceRoute")
        val title = intent.getStringExtra("sourceTitle")
        lifecycleScope.launch {
            // 轨迹收口:采样 → 落库(按设置)→ 暂存给小结;从路线发起的导航带出首骑凭据
            val end = NavTrackLogger.finish(dest, evidenceWanted = routeId != null && arrived)
            creditRide(end, distance, duration, routeId)
            // Crediting happens before the finish check, so the ride counts even when no summary
            // is shown.
            if (!summary) { finish(); return@launch }
            if (routeId != null && arrived) {
                FirstRideSession.begin(routeId, end.evidence, ProfileStore.isLoggedIn(), title ?: dest, ProfileStore.accountId)
            }
            val totals = navSummaryTotals(NavRideSession.savedTrack, NavRideSession.capture, distance, duration)
            // `summaryShown` is set before `setContent` replaces the whole view tree, which stops
            // lifecycle forwarding and back handling.
            summaryShown = true
            // Freezes the status-bar appearance at its current day/night value.
            dayNight.freeze()
            setContent {
                GalneViaTheme {
                    NaviSummaryContent(this@NaviActivity, NavRideSession.savedTrack, dest, arrived,
                        totals.distanceM, totals.durationS, NavRideSession.capture)()
                }
            }
        }
    }

    /**
     * 这一程记进骑行账本与生涯累计,按 [navCreditOf] 只记一次:存下的轨迹已记了一行(套跑的路线记在那一行上),
     * 没有轨迹按引擎里程记,模拟与随便溜溜录制中的不记。
     */
    private fun creditRide(end: NavTrackLogger.End, distance: Int, duration: Int, routeId: String?) {
        val saved = NavRideSession.savedTrack
        when (navCreditOf(simulate, saved != null, TrackRecorder.isRecording)) {
            // With a saved track, the ride row already exists; only a route link is added to it.
            NavCredit.BY_TRACK -> if (routeId != null) RideLedger.markReplicate(saved!!.id, routeId)
            NavCredit.BY_ENGINE -> {
                RideLedger.recordNavigation(end.capture, distance, duration, System.currentTimeMillis(), routeId)
                // The rider stats sync is scheduled only when `recordRide` reports a change.
                if (RiderStats.recordRide(RideCredit.fromNavigation(distance.toLong()))) RiderStats.syncSoon()
            }
            NavCredit.NONE_SIMULATED, NavCredit.BY_CRUISE -> Unit
        }
    }

    /** 停掉引导与本程各层;此后本页不再接引导回调。 */
    private fun endNavigation(reason: String) {
        // These flags go first so callbacks posted during teardown see the page as ended.
        requestedExit = true
        dead = true
        arrivalTask?.let { main.removeCallbacks(it) }
        arrivalTask = null
        relayTimeout?.let { main.removeCallbacks(it) }
        relayTimeout = null
        relaying = false
        exitSheet?.hide()
        // The voice banner port is released only if it still points at this page.
        if (NaviVoice.banner === bannerPort) NaviVoice.banner = null
        val guide = BaiduNaviManagerFactory.getRouteGuideManager()
        runCatching { guide.forceQuitNaviWithoutDialog() }
        guideView?.let { guideHost.removeView(it); runCatching { guide.onDestroy(false) } }
        guideView = null
        // The companion is stopped only if it still runs this page's session, so a newer session
        // is not cut off.
        val lr = NaviCompanion.navigating && NaviCompanion.session == session
        if (lr) {
            NaviCompanion.markEnded(NaviCompanion.arrived, NaviCompanion.traveledM.toInt(), NaviCompanion.elapsedS.toInt())
            NaviCompanion.stop()
        }
        // 正常退出:不再续导
        NaviResumeStore.clear(this)
        NaviForegroundService.stop(this)
        teardownLayers()
        if (NaviActivityHost.current === this) NaviActivityHost.current = null
        Log.i("galnevia", "导航结束:$reason")
    }

    private var layersDown = false

    private fun teardownLayers() {
        // Runs at most once; it is skipped if the layers were never built.
        if (layersDown || !::root.isInitialized) return
        layersDown = true
        // Each stop is wrapped separately, so one failing layer does not block the others.
        runCatching { supply.stop() }
        runCatching { teamPins.stop() }
        runCatching { teamBar.stop() }
        runCatching { relayBanner.hide("导航页收尾") }
    }

    companion object {
        private const val START_NOTICE_DELAY_MS = 1500L
        /**
         * Gap between queued start notices so the second does not replace the first early.
         */
        private const val NOTICE_SLOT_MS = 5800L
        private const val RELAY_TIMEOUT_MS = 45_000L
        /**
         * Delay after arrival so the SDK's arrival announcement can finish before quitting.
         */
        private const val ARRIVAL_QUIT_DELAY_MS = 4000L

        /** 导航页(含小结)是否开着。 */
        @Volatile var onScreen = false
            private set

        /** 最近一次到达终点的那一程的到达 tag;取走即清。 */
        @Volatile private var arrivedTag: String? = null

        /**
         * Returns the tag and clears it, so only the first caller gets it.
         */
        fun takeArrivedTag(): String? = arrivedTag.also { arrivedTag = null }
    }
}
