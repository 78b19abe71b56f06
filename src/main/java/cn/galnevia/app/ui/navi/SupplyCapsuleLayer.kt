/*
 * Shows a pill-shaped supply capsule during navigation, either in a top-bar slot that the
 * navigation SDK mounts through slotCallback or, when that slot is unusable, as a floating overlay
 * beside the SDK's right-hand column, and opens a full-root panel of rows when tapped.
 * AlongNaviWatch pushes state into render, which picks a host with pickHost, fades the other host
 * out, and re-runs whenever the root changes size. While active, a one-second main-thread loop
 * asks CapsuleTeamPinGuard whether team pins cover the pill and toggles dimmed. Nothing renders
 * until start supplies the root, and stop removes the listeners and closes the panel through
 * closePanel, the single path that applies a pending "never show again" choice.
 */
package cn.galnevia.app.ui.navi

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.galnevia.app.navi.AlongNaviWatch
import cn.galnevia.app.navi.CapsuleTeamPinGuard
import cn.galnevia.app.navi.NaviDebug
import cn.galnevia.app.navi.SupplyCapsule
import cn.galnevia.app.navi.SupplyCapsulePrefs
import cn.galnevia.app.navi.SupplyCapsuleState
import cn.galnevia.app.navi.SupplyViaFlow
import cn.galnevia.app.ui.theme.GalneViaTheme
import com.baidu.navisdk.adapter.IBNRouteGuideManager

class SupplyCapsuleLayer(private val activity: Activity) {

    private val density = activity.resources.displayMetrics.density
    /**
     * 46dp converted to pixels, e.g. density 3 gives 138 px; getViewHeight reports the same value,
     * so the space the SDK reserves matches the view's own height.
     */
    private val slotHeightPx = (46 * density).toInt()

    /** 顶栏槽容器 —— 由导航 SDK 经 slotCallback 取走,挂进它自己的视图树。 */
    private val slotView = ComposeView(activity).apply {
        visibility = View.GONE
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, slotHeightPx, Gravity.BOTTOM)
        // Both pill views draw the same layer state; the slot flag only tells SupplyPillContent
        // which host it is drawing for.
        setContent(pillContent(slot = true))
    }
    val slotCallback: IBNRouteGuideManager.NaviAddViewCallback =
        object : IBNRouteGuideManager.NaviAddViewCallback {
            override fun getViewHeight(): Int = slotHeightPx

            // A View that still has a parent cannot be added to another parent, so if the SDK asks
            // again after mounting it elsewhere, the view is detached first.
            override fun getAddedView(): View {
                // 先从旧父容器摘下,再交给 SDK 挂载
                (slotView.parent as? ViewGroup)?.removeView(slotView)
                return slotView
            }
        }

    /** 兜底悬浮胶囊:槽不可用时显示。
     *  落位由 placeOverlay() 定 —— 贴在导航的右缘竖列(nsdk_rg_right_bucket)左侧;
     *  找不到就退到屏右估算。 */
    val overlayView = ComposeView(activity).also { v ->
        v.visibility = View.GONE
        // The fixed 34dp height is reused by placeOverlay to centre the pill vertically.
        v.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            (34 * density).toInt(),
            Gravity.TOP or Gravity.END)
        v.setContent(pillContent(slot = false))
    }

    /** 展开面板:铺满 root。未展开时 GONE。 */
    val panelView = ComposeView(activity).also { v ->
        v.visibility = View.GONE
        v.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Z 轴 1.5:压在同一 root 里其它视图之上
        v.translationZ = 1.5f
        // The panel receives this layer itself and so reads the same Compose state as the pills.
        v.setContent { GalneViaTheme { SupplyPanelContent(this) } }
    }

    // ===== 状态(全在主线程) =====
    internal var current by mutableStateOf<SupplyCapsuleState.Shown?>(null); private set
    internal var panelOpen by mutableStateOf(false); private set
    internal var panelRows by mutableStateOf<List<SupplyCapsule.Row>>(emptyList()); private set
    /**
     * openPanel resets this to Rows and showMessage switches it to Message; the dwell timer then
     * closes the panel.
     */
    internal var panelStage by mutableStateOf<SupplyPanelStage>(SupplyPanelStage.Rows)
    /**
     * pillScreenBox treats this as window coordinates and shifts it to screen coordinates; null
     * skips the overlap check.
     */
    internal var pillBounds by mutableStateOf<Rect?>(null)
    /**
     * Set only by guardStep and cleared by stopGuard.
     */
    internal var dimmed by mutableStateOf(false); private set

    /** 队友针在屏幕上的点击盒,由外部提供。 */
    var teamPinBoxes: (() -> List<CapsuleTeamPinGuard.Box>)? = null

    /** 消息停留到时后关闭面板。 */
    private val dwell = Runnable { closePanel() }
    private var root: FrameLayout? = null
    /**
     * The host that should currently be visible. fadeOut's end action compares against it, so a
     * view that became active again during its fade is not hidden.
     */
    private var activeHost: View? = null
    /** 槽不可见落位的说明只记一次,避免每次 render 重复记录。 */
    private var slotHiddenNoted = false

    /** 面板里选了「以后都不显示」:关闭面板时才正式关掉开关。
     *  关闭路径一律经 closePanel。 */
    internal var pendingForever = false

    // ===== 生命周期 =====
    fun start(root: FrameLayout) {
        this.root = root
        root.addOnLayoutChangeListener(reflow)
        AlongNaviWatch.capsuleListener = ::render
        // Posted rather than called directly, so the first render runs after the current
        // main-thread work; later size changes re-render through reflow.
        root.post { render(AlongNaviWatch.capsuleNow) }
        // 有生命周期时随页面恢复/暂停启停遮挡检测,否则直接启动
        val owner = activity as? LifecycleOwner
        if (owner != null) owner.lifecycle.addObserver(lifeObserver) else startGuard()
    }

    fun stop() {
        (activity as? LifecycleOwner)?.lifecycle?.removeObserver(lifeObserver)
        stopGuard()
        if (panelOpen) closePanel()   // 走 closePanel 才会兑现 pendingForever
        AlongNaviWatch.capsuleListener = null
        root?.removeOnLayoutChangeListener(reflow)
        root = null
        activeHost = null
        // 取消残留动画并隐藏
        listOf(slotView, overlayView, panelView).forEach {
            it.animate().cancel()
            it.visibility = View.GONE
        }
    }

    private var guardState = CapsuleTeamPinGuard.State.CLEAR
    private var guardRunning = false
    private val guardHandler = Handler(Looper.getMainLooper())
    /** 每秒检测一次胶囊是否被队友针压住。 */
    private val guardTick = object : Runnable {
        override fun run() {
            // guardRunning is checked both before and after the step, so a stopGuard during the
            // step also ends the chain of reposts.
            if (!guardRunning) return
            guardStep()
            if (guardRunning) guardHandler.postDelayed(this, 1000L)
        }
    }
    private val lifeObserver = LifecycleEventObserver { _, e ->
        when (e) {
            Lifecycle.Event.ON_RESUME -> startGuard()
            Lifecycle.Event.ON_PAUSE -> stopGuard()
            else -> {}
        }
    }
    private fun startGuard() {
        if (guardRunning) return
        guardRunning = true
        guardState = CapsuleTeamPinGuard.State.CLEAR
        guardHandler.postDelayed(guardTick, 1000L)
    }
    private fun stopGuard() {
        guardRunning = false
        guardHandler.removeCallbacks(guardTick)
        guardState = CapsuleTeamPinGuard.State.CLEAR
        dimmed = false   // 停止检测时不留变淡状态
    }

    private fun guardStep() {
        if (panelOpen) return   // 面板开着时不检测
        // A supplier that throws or returns null counts as no pins, which lets the guard clear the
        // dimmed state.
        val boxes = runCatching { teamPinBoxes?.invoke() }.getOrNull().orEmpty()
        val pill = pillScreenBox()
        // The guard is fed its previous state. Only a change in dimmed updates the UI and writes a
        // log line, so steady states stay silent.
        val next = CapsuleTeamPinGuard.next(guardState, pill, boxes)
        val was = guardState
        guardState = next
        if (next.dimmed != was.dimmed) {
            dimmed = next.dimmed
            NaviDebug.note(when {
                next.dimmed -> "沿途补给胶囊:队友针压到了,变淡不吃点按(针 ${boxes.size} 颗)"
                pill == null -> "沿途补给胶囊:胶囊收起,恢复不透明"
                else -> "沿途补给胶囊:队友针让开了,恢复"
            })
        }
    }

    /** 胶囊点击盒的屏幕坐标;宿主不可见或没有 pillBounds 时为 null。 */
    private fun pillScreenBox(): CapsuleTeamPinGuard.Box? {
        // The screen-minus-window offset converts pillBounds. For example, a host at screen (0,80)
        // and window (0,0) gives dy = 80, which shifts the box down 80 px.
        val host = activeHost?.takeIf { it.isShown && it.isAttachedToWindow } ?: return null
        val pill = pillBounds ?: return null
        val loc = IntArray(2).also { host.getLocationOnScreen(it) }
        val off = IntArray(2).also { host.getLocationInWindow(it) }
        val dx = (loc[0] - off[0]).toFloat()
        val dy = (loc[1] - off[1]).toFloat()
        val box = CapsuleTeamPinGuard.Box(pill.left + dx, pill.top + dy, pill.right + dx, pill.bottom + dy)
        return if (box.valid) box else null
    }

    private fun pillContent(slot: Boolean):
        @Composable () -> Unit = {
        GalneViaTheme { SupplyPillContent(this, slot) }
    }

    /**
     * Only width or height changes re-render, not pure moves. The render is posted so it runs
     * after the layout callback returns.
     */
    private val reflow = View.OnLayoutChangeListener { _, l, t, r, b, ol, ot, or2, ob ->
        if (r - l != or2 - ol || b - t != ob - ot) overlayView.post { render(AlongNaviWatch.capsuleNow) }
    }

    // ===== 渲染 =====
    private fun render(v: SupplyCapsuleState.Shown?) {
        val host = pickHost()
        val other = if (host === slotView) overlayView else slotView
        // activeHost is cleared before fading, so the end actions of both fades hide their views.
        if (v == null) {
            if (panelOpen) closePanel()
            activeHost = null
            fadeOut(host)
            fadeOut(other)
            return
        }
        current = v
        activeHost = host
        fadeOut(other)   // 换落位时旧位置淡出
        if (host === overlayView) placeOverlay()   // 先定住位置再显示
        fadeIn(host)
        // 槽显示后再查一次:槽实际不可用就重新落位
        if (host === slotView) slotView.post {
            // The re-render happens only if the slot is still the active host and no longer
            // qualifies, which keeps a qualifying slot from looping.
            if (activeHost === slotView && pickHost() !== slotView) render(AlongNaviWatch.capsuleNow)
        }
    }

    private fun pickHost(): View {
        val land = activity.resources.configuration.orientation ==
            android.content.res.Configuration.ORIENTATION_LANDSCAPE
        // 槽需已挂上窗口,且父视图可见
        val slotAttached = slotView.parent != null && slotView.isAttachedToWindow
        // The slot counts as visible only when its SDK parent is shown, not merely attached.
        val slotVisible = slotAttached && (slotView.parent as? View)?.isShown == true
        val inSlot = SupplyCapsuleSpec.inSlot(
            useSlot = true,
            landscape = land,
            slotAttached = slotAttached,
            slotShown = slotVisible,
        )
        if (inSlot) return slotView
        // Logs once per layer, only in portrait when the slot is attached but not shown.
        if (!land && slotAttached && !slotHiddenNoted) {
            slotHiddenNoted = true
            NaviDebug.note("沿途补给胶囊落位:页面右侧(槽不可见)")
        }
        return overlayView
    }

    private fun fadeIn(v: View) {
        // Cancelling stops a running fade-out before its end action can hide the view. An
        // already-visible view then animates from its current alpha up to 1.
        v.animate().cancel()
        if (v.visibility != View.VISIBLE) {
            v.alpha = 0f
            v.visibility = View.VISIBLE
        }
        v.animate().alpha(1f).setDuration(200).start()
    }

    private fun fadeOut(v: View) {
        if (v.visibility != View.VISIBLE) return
        v.animate().cancel()
        v.animate().alpha(0f).setDuration(200).withEndAction {
            // The view is hidden only if it did not become the active host again while fading.
            if (activeHost !== v) v.visibility = View.GONE
        }.start()
    }

    /** 悬浮胶囊落位:优先贴在导航右缘竖列(nsdk_rg_right_bucket)左侧再让 6dp;
     *  竖列找不到或量不到时,按窗宽减导航栏右边距再减 67dp 估算。纵向放在 40% 高度处。 */
    private fun placeOverlay() {
        // Returns quietly while unattached or unmeasured; reflow calls render again once the root
        // gets a size.
        val navRoot = overlayView.parent as? View ?: return   // 还没挂上
        if (navRoot.width <= 0 || navRoot.height <= 0) return
        val loc = IntArray(2).also { navRoot.getLocationOnScreen(it) }
        // The SDK column is looked up by resource name at run time. A zero id, a lookup failure, a
        // hidden column or one narrower than 40dp all fall back to the estimate.
        val column = runCatching {
            val id = activity.resources.getIdentifier("nsdk_rg_right_bucket", "id", activity.packageName)
            if (id != 0) navRoot.findViewById<View>(id)?.takeIf {
                it.isShown && it.width >= 40 * density && it.height > 0
            } else null
        }.getOrNull()
        val columnLeft = column?.let {
            val l = IntArray(2).also { a -> it.getLocationOnScreen(a) }
            val x = l[0] - loc[0]
            // Only an offset strictly inside the root is accepted; anything else counts as
            // unmeasured.
            x.takeIf { dx -> dx in 1 until navRoot.width }
        }
        val inset = ViewCompat.getRootWindowInsets(navRoot)
            ?.getInsets(WindowInsetsCompat.Type.navigationBars())?.right ?: 0
        // Fallback example: root width 1080 px, density 3 and no inset give 1080 − 201 = 879.
        val endX = columnLeft ?: (navRoot.width - inset - 67 * density).toInt()
        val host = overlayView
        val lp = host.layoutParams as FrameLayout.LayoutParams
        // The right margin puts the pill's right edge 6dp left of endX. With endX = 900 at density
        // 3 the margin is 1080 − 900 + 18 = 198 px.
        val mr = navRoot.width - endX + (6 * density).toInt()
        // 只在落位真变时记一行
        if (lp.rightMargin != mr || lp.gravity != Gravity.TOP or Gravity.END) {
            lp.gravity = Gravity.TOP or Gravity.END
            lp.setMargins(0, 0, mr, 0)
            host.layoutParams = lp
            NaviDebug.note("沿途补给胶囊落位:页面右侧,窗宽 ${(navRoot.width / density).toInt()}dp," +
                "右缘竖列左=${columnLeft?.let { (it / density).toInt() } ?: "量不到"}dp")
        }
        // Centres the 34dp pill at 40% of root height. For example, a height of 2000 at density 3
        // gives 800 − 51 = 749.
        host.translationY = navRoot.height * 0.4f - 34 * density / 2
    }

    // ===== 面板 =====
    internal fun openPanel() {
        // Ignored if the panel is already open or no capsule is shown.
        if (panelOpen || current == null) return
        // 面板打开时冻结胶囊状态
        AlongNaviWatch.capsuleFrozen = true
        // The rows are a snapshot taken at open time; they are not refreshed while the panel stays
        // open.
        panelRows = AlongNaviWatch.panelRows()
        panelStage = SupplyPanelStage.Rows
        pendingForever = false   // 每次打开重新选择,不带上次残留
        panelOpen = true
        panelView.alpha = 0f
        panelView.visibility = View.VISIBLE
        panelView.animate().alpha(1f).setDuration(200).start()
        val rows = panelRows.size
        val tappable = panelRows.count { it.tappable }
        NaviDebug.note("沿途补给胶囊:点开面板(${rows} 个站,能点 $tappable 个)")
    }

    /** 点一行:经 SupplyViaFlow 加途经点 → 面板显示结果 → 停留后关闭。 */
    internal fun via(r: SupplyCapsule.Row) {
        val lat = r.lat
        val lon = r.lon
        // A row that is not tappable or has no coordinates gives UNAVAILABLE without calling
        // SupplyViaFlow.
        val msg = if (r.tappable && lat != null && lon != null)
            SupplyViaFlow.via(r.name, lat, lon, r.stationKm) else SupplyViaFlow.Result.UNAVAILABLE
        // The result text stays for 1.5 s, then dwell closes the panel.
        showMessage(SupplyViaFlow.resultText(msg), 1500L)
    }

    internal fun showMessage(text: String, ms: Long) {
        panelView.removeCallbacks(dwell)   // 撤掉旧的停留,重新计时
        panelStage = SupplyPanelStage.Message(text)
        panelView.postDelayed(dwell, ms)
    }

    /** @return true=确实关了一个面板。 */
    fun closePanel(): Boolean {
        // Returning false when already closed lets stop and render call this without checking
        // first.
        if (!panelOpen) return false
        panelOpen = false
        // Removes any pending dwell, so it cannot close a panel that is opened later.
        panelView.removeCallbacks(dwell)
        panelView.visibility = View.GONE
        AlongNaviWatch.capsuleFrozen = false
        // 「以后都不显示」在关闭面板时兑现
        if (pendingForever) {
            pendingForever = false
            SupplyCapsulePrefs.on = false
            // After the preference is switched off, AlongNaviWatch is told that the capsule switch
            // changed.
            AlongNaviWatch.capsuleSwitchChanged()
            NaviDebug.note("沿途补给胶囊:以后都不显示(本机开关关)")
        }
        return true
    }
}
