/*
 * Overlays a Compose team column and an optional final-end confirmation card on a navigation host
 * view, refreshing from the live rally snapshot every TICK_MS. start() hooks the parent's layout
 * changes and starts a main-thread tick. Each tick runs refresh(), which picks fake, hidden or
 * real content and calls show() or hide(), then reportColumn() fires onLandColumnChanged when the
 * landscape column's right edge changes. show() sets the Compose content once and reads the
 * `drawn` and `placement` state, so later ticks only swap state; applyPlacement() measures the
 * host and named navigation views to position both parts. start() should follow attachment, since
 * the layout hook is taken from view.parent at that moment.
 */
package cn.galnevia.app.ui.navi

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.navi.NaviActivityHost
import cn.galnevia.app.navi.NaviDebug
import cn.galnevia.app.navi.NaviDebugFlags
import cn.galnevia.app.navi.NaviLookahead
import cn.galnevia.app.ui.rally.RallyFinalEnd
import cn.galnevia.app.ui.rally.RallyLive
import cn.galnevia.app.ui.rally.TeamBarBuilder
import cn.galnevia.app.ui.rally.TeamBarModel
import cn.galnevia.app.ui.rally.TeamColumnLayout
import cn.galnevia.app.ui.theme.GalneViaTheme

/**
 * 导航画面上的车队信息层：
 *   · 横屏 → 车队列跟随百度左面板右沿摆放
 *   · 竖屏 → 按概览按钮 / 车道线位置摆放
 *   · 有终点确认次数时，底部居中显示 [RallyFinalEndCard]
 *
 * 数据：[RallyLive] 快照；每 [TICK_MS] 刷新一次。
 */
class NaviTeamBarLayer(
    private val context: Context,
    private val rideId: String?,
    /** 模拟导航（轨迹）才放行 fake；真实骑行一律只看真队友。 */
    private val simulated: Boolean = false,
) {
    /** 车队层视图；位置/安全区在 [applyPlacement] 里算。 */
    val view = ComposeView(context)

    /**
     * Ticks and deferred placement work are posted to the main looper, so refresh and view updates
     * run on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val density = context.resources.displayMetrics.density

    /**
     * running gates the tick loop; shown tracks whether the layer is faded in; contentSet tracks
     * whether setContent has run since the last disposeComposition.
     */
    private var running = false
    private var shown = false
    private var contentSet = false

    /**
     * Compose state read inside the content set in show(), so assigning either field recomposes
     * it. The initial placement uses the 800dp default height, 78dp side insets and the 148dp
     * fallback bottom.
     */
    private var drawn by mutableStateOf<Drawn?>(null)
    private var placement by mutableStateOf(Placement(TeamColumnLayout.frame(DEFAULT_SCREEN_DP, null), null, 78f, 78f, FALLBACK_BOTTOM_DP.toFloat()))

    /** 上次回报的横屏车队列右沿（px）。 */
    private var reportedRight: Int? = null

    /** 横屏车队列右沿 px；隐藏、非横屏或无队情 → null。 */
    fun landColumnRightPx(): Int? {
        // Reads placement once so the checks and the arithmetic use the same snapshot.
        val p = placement
        // A final-end-only display (model null) or a portrait placement gives null. Example:
        // columnLeftDp 10 at density 2.75 gives (10 + 52) * 2.75 = 170.5, truncated to 170 px.
        return if (shown && p.land && drawn?.model != null) {
            // 列左沿 + 列宽 52dp
            ((p.columnLeftDp + 52f) * density).toInt()
        } else {
            null
        }
    }

    private fun reportColumn() {
        val now = landColumnRightPx()
        // Fires only on change, including transitions to or from null, so listeners are not woken
        // every tick.
        if (now != reportedRight) {
            reportedRight = now
            onLandColumnChanged?.invoke()
        }
    }

    /** 横屏车队列右沿变化时回调。 */
    var onLandColumnChanged: (() -> Unit)? = null

    /**
     * Self-rescheduling loop; returning without reposting ends it once running is false.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            refresh()
            reportColumn()
            main.postDelayed(this, TICK_MS)
        }
    }

    /** 宿主尺寸变化 → 重排。 */
    private val reflow = View.OnLayoutChangeListener { _, l, t, r, b, ol, ot, oR, oB ->
        val sizeChanged = (r - l) != (oR - ol) || (b - t) != (oB - ot)
        // Only size changes count, so a move at the same size is ignored. Placement is posted to
        // run after the current layout pass, and shown is checked again because the layer may have
        // been hidden meanwhile.
        if (sizeChanged && shown) {
            view.post {
                if (shown) {
                    applyPlacement()
                    reportColumn()
                }
            }
        }
    }
    private var hookedParent: View? = null

    init {
        // Stays GONE until the first show() fades it in.
        view.visibility = View.GONE
        // match_parent：铺满宿主
        view.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
    }

    /**
     * Calling it twice does nothing; the first tick is posted rather than run inline.
     */
    fun start() {
        if (running) return
        running = true
        (view.parent as? View)?.let {
            it.addOnLayoutChangeListener(reflow)
            hookedParent = it
        }
        main.post(tick)
    }

    /**
     * Removes the pending tick and layout hook, fades out, and reports; with shown now false the
     * listener sees null if a column was reported before.
     */
    fun stop() {
        running = false
        main.removeCallbacks(tick)
        hookedParent?.removeOnLayoutChangeListener(reflow)
        hookedParent = null
        hide()
        reportColumn()
    }

    /**
     * Precedence: fake model first; otherwise the fake timer is reset so the next fake session
     * restarts at t = 0, then a lookahead hold, a missing ride id, a snapshot for another ride or
     * none, and a detached snapshot each hide the layer.
     */
    private fun refresh() {
        fakeModel()?.let { model -> show(Drawn(model, null)); return }
        fakeSinceMs = 0L

        // 前瞻保持期间隐藏车队列
        if (NaviLookahead.holdMs() != null) { hide(); return }

        val id = rideId ?: run { hide(); return }
        val snap = RallyLive.snapshot
        if (RallyLive.rideId != id || snap == null) { hide(); return }
        if (snap.isDetached) { hide(); return }

        // Three or more ping failures mark positions as stale: building is passed to the builder
        // with a pause prompt. Otherwise the depart prompt appears only when a prompt is due and
        // the snapshot needs a depart choice.
        val building = RallyLive.pingFailures >= 3
        val prompt = if (building) {
            "队伍位置暂停更新"
        } else if (RallyLive.pendingPromptDue && snap.needsDepartChoice) {
            "队伍已出发 · 停车后选择"
        } else {
            null
        }
        val model = TeamBarBuilder.build(snap, ProfileStore.accountId, RallyLive.teamEnv(), prompt, building)

        // The card needs both permission to set the final end and a departed team; its argument is
        // the count of remaining changes.
        val showFinal = snap.canSetFinalEnd && snap.departed
        val finalLeft = if (showFinal) snap.finalEndChangesLeft else null
        // Hides only when both parts are empty, so the card can show without a column and vice
        // versa.
        if (model == null && finalLeft == null) {
            hide()
            return
        }
        show(Drawn(model, finalLeft))
    }

    /** 假车队起始时刻（elapsedRealtime）；0 = 未开始。 */
    private var fakeSinceMs = 0L

    /**
     * Needs debug availability, the remote flag and a simulated ride, plus either fake-teammate
     * flag.
     */
    private fun fakeModel(): TeamBarModel? {
        // 假车队只给「模拟导航」预览用——真实骑行即使开着调试开关也不放行
        if (!NaviDebug.available || !RemoteConfig.naviTeamPins || !simulated) return null
        if (!NaviDebug.fakeTeammates && !NaviDebugFlags.fakeTeammates) return null
        val now = SystemClock.elapsedRealtime()
        // The clock starts on the first fake call. Example: 7.4 s later tSec is 7, and the bar
        // snapshot gets index 7 / 3 = 2.
        if (fakeSinceMs == 0L) fakeSinceMs = now
        val tSec = ((now - fakeSinceMs) / 1000).toInt()
        val snap = when {
            NaviDebugFlags.fakeTeamGather -> NaviFakeTeam.gatherSnapshot("wt-fake-me")
            else -> NaviFakeTeam.barSnapshot((tSec / 3).toInt(), tSec, "wt-fake-me")
        }
        return TeamBarBuilder.build(snap, "wt-fake-me", NaviFakeTeam.env(tSec))
    }

    // MARK: - show / hide / 摆位

    private class Drawn(
        val model: TeamBarModel?,
        val finalEndLeft: Int?,
    )

    /**
     * drawn is stored before setContent so the first composition already sees it. Placement is
     * recomputed on every call; the 220 ms fade-in runs only on the hidden-to-shown transition.
     */
    private fun show(next: Drawn) {
        drawn = next
        if (!contentSet) {
            contentSet = true
            view.setContent {
                GalneViaTheme {
                    // Composes nothing while drawn is null, which is the state left after a
                    // fade-out completes.
                    val d = drawn ?: return@GalneViaTheme
                    val p = placement
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        d.model?.let {
                            NaviTeamColumn(it, p.frame, laneBottomDp = p.laneBottomDp, columnLeftDp = p.columnLeftDp)
                        }
                        d.finalEndLeft?.let { left ->
                            // 终点确认卡：底部居中，避开左右与底部导航组件
                            Box(
                                Modifier.fillMaxSize().padding(
                                    start = p.endLeft.dp, end = p.endRight.dp, bottom = p.endBottom.dp,
                                ),
                                contentAlignment = Alignment.BottomCenter,
                            ) {
                                // Confirms for this layer's ride id; the result text goes to the
                                // current host's team notice, passed as an error when ok is false.
                                RallyFinalEndCard(
                                    left,
                                    onConfirm = {
                                        val rid = rideId
                                        if (rid != null) RallyFinalEnd.confirm(rid) { ok, text ->
                                            NaviActivityHost.current?.showTeamNotice(text, !ok)
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
        applyPlacement()
        if (shown) return
        shown = true
        /**
         * Cancels a fade-out still in progress so alpha restarts from 0.
         */
        view.animate().cancel()
        view.visibility = View.VISIBLE
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(220).start()
    }

    private fun hide() {
        // Already hidden: nothing to animate.
        if (!shown) return
        shown = false
        view.animate().cancel()
        view.animate().alpha(0f).setDuration(200).withEndAction {
            // show() may have run during the 200 ms fade; in that case the view is left visible
            // with its content.
            if (shown) return@withEndAction
            view.visibility = View.GONE
            // Disposing resets contentSet so the next show() sets content again; drawn is cleared
            // with it.
            view.disposeComposition()
            contentSet = false
            drawn = null
        }.start()
    }

    /**
     * 摆位：按宿主（[view] 的父视图）尺寸与百度导航组件位置，
     * 计算车队列与终点卡的位置；横屏走 [landPlacement]。
     */
    private fun applyPlacement() {
        // Uses 800dp as height until the host has been laid out; the landscape branch also needs a
        // measured width.
        val host = view.parent as? View
        val hDp = if (host != null && host.height > 0) host.height / density else DEFAULT_SCREEN_DP
        if (host != null && host.width > 0 && isLandscape()) {
            val next = landPlacement(host, hDp)
            // 只在真变了才落 state，免无谓重组
            if (next != placement) placement = next
        } else {
            val next = Placement(
                frame = TeamColumnLayout.frame(hDp, overviewTopDp(hDp)),
                laneBottomDp = laneBottomDp(),
                endLeft = SIDE_INSET_DP.toFloat(),
                endRight = rightInsetPx() / density,
                endBottom = bottomInsetPx() / density,
            )
            // Placement is a data class, so this is a structural comparison; equal results skip
            // the state write and the recomposition it would cause.
            if (next != placement) placement = next
        }
    }

    private fun isLandscape(): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /**
     * 横屏：车队列左沿跟随百度左面板右沿；终点卡左沿让开左下分组。
     */
    private fun landPlacement(root: View, screenHDp: Float): Placement {
        // Positions are made host-relative by subtracting the host's screen location, then
        // converted to dp. The left panel's right edge is kept only if positive and under 60% of
        // host width; e.g. a 2400 px host at density 3 is 800dp, so an edge at 400dp passes and
        // one at 500dp is dropped.
        val rl = IntArray(2).also { root.getLocationOnScreen(it) }
        // 左面板右沿（dp）；不在位或超出 60% 宿主宽 → null
        val rootWDp = root.width / density
        val laneRightDp = baiduView(root, BAIDU_LAND_LEFT_PANEL_ID)
            ?.let { landRightDp(rl, it) }
            ?.takeIf { it > 0f && it < rootWDp * 0.60f }
        // 概览按钮顶边：经 [TeamColumnLayout.trustLandOverview] 认可的取最靠上者
        var overviewTop: Float? = null
        // Keeps the smallest top among overview views that trustLandOverview accepts.
        for (id in BAIDU_OVERVIEW_IDS) {
            val v = baiduView(root, id) ?: continue
            val l = IntArray(2).also { v.getLocationOnScreen(it) }
            val topDp = (l[1] - rl[1]) / density
            if (TeamColumnLayout.trustLandOverview((l[0] - rl[0]) / density, topDp, screenHDp, laneRightDp)) {
                overviewTop = minOf(overviewTop ?: topDp, topDp)
            }
        }
        val frame = TeamColumnLayout.landFrame(screenHDp, naviStatusBarBottomPx(root) / density, overviewTop)
        // 左下分组右沿；取不到 → 左面板右沿（缺省 390dp）+ 缺省分组宽
        val sideRightDp = baiduView(root, BAIDU_LAND_LEFT_BUCKET_ID)
            ?.let { landRightDp(rl, it) }
            ?.takeIf { it > 0f && it < rootWDp * 0.60f }
            ?: ((laneRightDp ?: 390f) + LAND_FALLBACK_BUCKET_W_DP)
        // Card starts 8dp right of the bucket. With neither bucket nor panel found: 390 + 60 =
        // 450, so endLeft is 458dp.
        val endLeft = sideRightDp + 8f
        return Placement(
            frame = frame,
            laneBottomDp = null,
            endLeft = endLeft,
            endRight = rightInsetPx() / density,
            endBottom = bottomInsetPx() / density,
            columnLeftDp = TeamColumnLayout.landLeftDp(laneRightDp),
            land = true,
        )
    }

    /**
     * Host-relative right edge: left offset plus width, in dp.
     */
    private fun landRightDp(rootLoc: IntArray, v: View): Float {
        val l = IntArray(2).also { v.getLocationOnScreen(it) }
        return (l[0] - rootLoc[0] + v.width) / density
    }

    /**
     * 车道线视图的最低底边（dp），只认位于宿主上方 60% 内的；取不到 → null。
     */
    private fun laneBottomDp(): Float? {
        // Keeps the largest bottom among lane views whose bottom lies in the top 60% of the host;
        // e.g. a 2000 px host at density 2.5 is 800dp, so bottoms must be under 480dp.
        val host = view.parent as? View ?: return null
        if (host.height <= 0) return null
        val rl = IntArray(2).also { host.getLocationOnScreen(it) }
        var bottom: Float? = null
        for (name in BAIDU_LANE_IDS) {
            val v = baiduView(host, name) ?: continue
            val l = IntArray(2).also { v.getLocationOnScreen(it) }
            val b = (l[1] - rl[1] + v.height) / density
            if (b < host.height / density * 0.6f) {
                bottom = maxOf(bottom ?: b, b)
            }
        }
        return bottom
    }

    /** 概览/收起按钮的最靠上顶边 dp；取不到 → null。 */
    private fun overviewTopDp(screenHDp: Float): Float? {
        // Keeps the smallest top among overview views below 40% of screenHDp whose left edge, in
        // px, is in the host's left half.
        val host = view.parent as? View ?: return null
        if (host.height <= 0) return null
        val rl = IntArray(2).also { host.getLocationOnScreen(it) }
        var top: Float? = null
        for (name in BAIDU_OVERVIEW_IDS) {
            val v = baiduView(host, name) ?: continue
            val l = IntArray(2).also { v.getLocationOnScreen(it) }
            val t = (l[1] - rl[1]) / density
            // 只认纵 > 40% 屏高、左缘在左半屏的
            if (t > screenHDp * 0.40f && (l[0] - rl[0]) < host.width / 2) {
                top = minOf(top ?: t, t)
            }
        }
        return top
    }

    /** 按 id 名找百度导航的可见视图；不可见或无尺寸 = null。 */
    private fun baiduView(root: View, name: String): View? {
        // getIdentifier yields 0 for an unknown name, and a thrown lookup also maps to 0; names
        // resolve against this app's package.
        val id = runCatching {
            context.resources.getIdentifier(name, "id", context.packageName)
        }.getOrDefault(0)
        if (id == 0) return null
        // Visibility of the view alone is not enough, hence the size and isShown checks that
        // follow.
        val v = runCatching { root.findViewById<View>(id) }.getOrNull() ?: return null
        // isShown：整条祖先链可见才算
        return if (v.visibility == View.VISIBLE && v.width > 0 && v.height > 0 && v.isShown) v else null
    }

    /** 底边：可见底部导航组件里最靠上者到宿主底边的距离 + 缝（px）；取不到 → 缺省。 */
    private fun bottomInsetPx(): Int {
        // Returns px; callers divide by density.
        val fallback = (FALLBACK_BOTTOM_DP * density).toInt()
        val host = view.parent as? View ?: return fallback
        if (host.height <= 0) return fallback
        val rl = IntArray(2).also { host.getLocationOnScreen(it) }
        var maxRise = 0
        for (name in BAIDU_BOTTOM_IDS) {
            val v = baiduView(host, name) ?: continue
            val l = IntArray(2).also { v.getLocationOnScreen(it) }
            // Rise is the distance from the view's top to the host's bottom; the largest rise is
            // the top-most widget.
            val rise = rl[1] + host.height - l[1]
            if (rise > maxRise) maxRise = rise
        }
        // Adds an 8dp gap. Example at density 3: a rise of 300 px gives 300 + 24 = 324 px.
        return if (maxRise > 0) maxRise + (8 * density).toInt() else fallback
    }

    /** 右缝：路况条左缘到宿主右边的距离 + 缝（取不到时退缺省）。 */
    private fun rightInsetPx(): Int {
        // The default is the 78dp side inset in px.
        val dflt = (SIDE_INSET_DP * density).toInt()
        val host = view.parent as? View ?: return dflt
        if (host.width <= 0) return dflt
        val v = baiduView(host, BAIDU_RIGHT_BAR_ID) ?: return dflt
        val rl = IntArray(2).also { host.getLocationOnScreen(it) }
        val l = IntArray(2).also { v.getLocationOnScreen(it) }
        // Distance from the bar's left edge to the host's right edge.
        val gap = rl[0] + host.width - l[0]
        // Accepted only in 1..width/3, then padded by 8dp and clamped to [16dp, 78dp]. Example at
        // density 3: gap 90 px becomes 114 px, inside [48, 234].
        return if (gap in 1..(host.width / 3)) {
            (gap + (8 * density).toInt()).coerceIn((16 * density).toInt(), dflt)
        } else {
            dflt
        }
    }

    /**
     * All values in dp. land makes landColumnRightPx report an edge; portrait keeps columnLeftDp
     * at 10.
     */
    private data class Placement(
        val frame: TeamColumnLayout.Frame,
        val laneBottomDp: Float?,
        val endLeft: Float,
        val endRight: Float,
        val endBottom: Float,
        /** 车队列左沿 dp。 */
        val columnLeftDp: Float = 10f,
        val land: Boolean = false,
    )

    companion object {
        /**
         * Refresh interval for the tick loop, in ms.
         */
        const val TICK_MS = 1000L
        /** 取不到底部导航组件时的底缝（dp）。 */
        const val FALLBACK_BOTTOM_DP = 148
        /** 宿主尚未布局时假定的屏高（dp）。 */
        const val DEFAULT_SCREEN_DP = 800f
        /** 底部导航组件 id（决定底缝）。 */
        private val BAIDU_BOTTOM_IDS = listOf(
            "bnav_rg_bottombar_status_view",
            "bnav_sdk_above_bar_view",
            "bnav_rg_cp_anolog_change_speed",
            "bnav_rg_continue_nav",
            "bnav_rg_cp_anolog_change_speed_land",
        )
        /** 车道线视图 id（竖屏车队列参考）。 */
        private val BAIDU_LANE_IDS = listOf(
            "bnav_rg_lane_line_root_view",
            "bnav_rg_lane_info_rr",
        )
        /** 概览/收起按钮簇 id。 */
        private val BAIDU_OVERVIEW_IDS = listOf(
            "bnav_btn_collect_fixed_layout",
            "bn_expand_bottom_fix_item_ly",
        )
        /** 右侧路况条 id（决定右缝）。 */
        private const val BAIDU_RIGHT_BAR_ID = "bnav_rg_cp_roadconditionbar"
        /** 横屏左面板 id（车队列左沿跟它的右沿）。 */
        private const val BAIDU_LAND_LEFT_PANEL_ID = "bnav_rg_left_panel"
        /** 横屏左下分组 id（终点卡左沿让开它）。 */
        private const val BAIDU_LAND_LEFT_BUCKET_ID = "nsdk_rg_left_bottom_bucket"
        /** 左下分组取不到/越界 → 用左面板右沿 + 此常量估分组右沿（仅 fallback）。 */
        const val LAND_FALLBACK_BUCKET_W_DP = 60f
        /** 左右侧缝缺省（dp）。 */
        const val SIDE_INSET_DP = 78
    }
}
