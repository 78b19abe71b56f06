/*
 * Shows one card at a time inside a ComposeView that must sit in a FrameLayout host. Every show
 * variant goes through present, which cancels the pending timeout, hooks the host's size listener,
 * computes placement via place, sets the Compose content and fades the card in. place sets
 * gravity, margins and translationX itself and returns the translationY to use. In landscape it
 * also stores a width cap in landMaxWidthDp, which reaches the card through a CompositionLocal.
 * hide fades the view out and tears down its composition, and the shared main-thread Handler runs
 * the auto-dismiss.
 */
package cn.galnevia.app.ui.navi

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import cn.galnevia.app.navi.NaviDebug
import cn.galnevia.app.navi.SupplyBadge
import cn.galnevia.app.ui.theme.GalneViaTheme

class RelayBannerLayer(context: Context) {

    /**
     * Created GONE in init. Placement works only once it has a View parent and
     * FrameLayout.LayoutParams; otherwise place returns 0 and changes nothing.
     */
    val view: ComposeView

    /** 竖条右缘(px);横屏落位时横幅左界让开它,避免卡压竖条。 */
    var leftObstaclePx: (() -> Int?)? = null
    /** 横屏落位算出的卡片最大宽度(dp),经 CompositionLocal 下发;竖屏为 null。 */
    internal var landMaxWidthDp by mutableStateOf<Int?>(null)
        private set

    private val main = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable instance, so removeCallbacks in present and hide cancels exactly the
     * pending timeout.
     */
    private val hideTask = Runnable { hide("到时自动消失") }
    /**
     * Compared by identity so each host gets the listener only once, and the old host loses it
     * when the view moves.
     */
    private var hookedParent: View? = null

    /** host 尺寸变化时重算落位。 */
    private val reflow = View.OnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        if ((right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) &&
            view.visibility == View.VISIBLE
        ) {
            // Fires only on size changes, not pure moves. The post lets place measure after
            // layout, and visibility is checked again because hide may have run in between.
            view.post {
                if (view.visibility == View.VISIBLE) {
                    view.animate().translationY(place()).setDuration(0L).start()
                }
            }
        }
    }

    init {
        view = ComposeView(context).apply {
            // 默认正中(Gravity.CENTER),落位再按横竖屏调整。
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            )
        }
    }

    /** 显式重算落位。横幅未显示时 no-op。 */
    fun reflow() {
        if (view.visibility != View.VISIBLE) return
        // Does the same as the size listener but needs no size change, so callers can re-place the
        // banner on demand.
        view.post {
            if (view.visibility != View.VISIBLE) return@post
            view.animate().translationY(place()).setDuration(0L).start()
        }
    }

    fun show(text: String, goesExpress: Boolean) {
        // Uses the default 5.5s dwell.
        present(text, sticky = false) { RelayBannerCard(text, goesExpress) }
    }

    /** 通知横幅。[sticky] 为真时常驻到下一条横幅,不自动消失。 */
    fun showNotice(text: String, warn: Boolean, sticky: Boolean = false) {
        present(text, sticky = sticky) { StartNoticeCard(text, warn) }
    }

    /** 补给提示,按默认时长自动消失。 */
    fun showSupply(text: String, badge: SupplyBadge) {
        present(text, card = { SupplyNoticeCard(text, badge) })
    }

    /** 限制类提示:原文显示、不限行数,8s 自动消失(比默认长,留出阅读时间)。 */
    fun showRestriction(text: String) {
        present(text, dwellMs = 8000L) { StartNoticeCard(text, warn = true, maxLines = Int.MAX_VALUE) }
    }

    fun isShowing(): Boolean = view.visibility == View.VISIBLE

    private fun present(
        text: String,
        sticky: Boolean = false,
        dwellMs: Long = 5_500L,
        card: @Composable () -> Unit,
    ) {
        // Restarts the timer, so a new banner gets its full dwell and a sticky one is never hidden
        // by an earlier timeout.
        main.removeCallbacks(hideTask)
        // 监听 host 尺寸变化以重算落位;换 host 时 listener 跟着换。
        (view.parent as? View)?.let { v ->
            if (hookedParent !== v) {
                hookedParent?.removeOnLayoutChangeListener(reflow)
                v.addOnLayoutChangeListener(reflow)
                hookedParent = v
            }
        }
        // Runs before setContent so the first composition already sees this placement's
        // landMaxWidthDp.
        val goLanded = place()
        view.setContent { GalneViaTheme { CompositionLocalProvider(LocalBannerLandMaxWidthDp provides landMaxWidthDp) { card() } } }

        val density = view.resources.displayMetrics.density
        // 从落位下方 10dp 淡入并上移到位。
        view.visibility = View.VISIBLE
        view.alpha = 0f
        // At density 3 the card starts 30px below its resting spot and rises to it over 220ms.
        view.translationY = goLanded + 10f * density
        view.animate().alpha(1f).translationY(goLanded).setDuration(220).start()
        if (sticky) {
            NaviDebug.note("换段横幅已显示(常驻到下一条横幅):「$text」")
        } else {
            NaviDebug.note("换段横幅已显示(${dwellMs / 1000.0}s 后自动消失):「$text」")
            main.postDelayed(hideTask, dwellMs)
        }
    }

    fun hide(reason: String) {
        main.removeCallbacks(hideTask)
        // If the banner is already hidden, the call only clears the timer.
        if (view.visibility != View.VISIBLE) return
        // After the 280ms fade, GONE plus disposeComposition frees the Compose tree until the next
        // present.
        view.animate().alpha(0f).setDuration(280).withEndAction {
            view.visibility = View.GONE
            // 立刻卸下 Compose 树;下次 setContent 重挂。
            view.disposeComposition()
        }.start()
    }

    /** 自适应落位:竖屏正中略偏下;横屏放进转向卡与右列之间空带的顶端。返回 translationY。 */
    private fun place(): Float {
        val parent = view.parent as? View ?: return 0f
        val lp = view.layoutParams as? FrameLayout.LayoutParams ?: return 0f

        // Landscape with a parent width of 0 (not yet laid out) falls through to the centred
        // portrait layout.
        if (view.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
            parent.width > 0
        ) {
            view.translationZ = 1f

            val density = view.resources.displayMetrics.density
            val parentLoc = IntArray(2); parent.getLocationOnScreen(parentLoc)
            fun leftInPar(v: View): Int {
                val l = IntArray(2); v.getLocationOnScreen(l); return l[0] - parentLoc[0]
            }
            // 按资源名找导航 SDK 的 View;找不到、不可见或尺寸为 0 时为 null。
            fun baidu(host: View, name: String): View? {
                // getIdentifier yields 0 for an unknown name, and thrown errors also map to 0, so
                // either case returns null.
                val id = runCatching {
                    view.resources.getIdentifier(name, "id", view.context.packageName)
                }.getOrDefault(0)
                if (id == 0) return null
                val found = runCatching<View?> { host.findViewById(id) }.getOrNull()
                return found?.takeIf { it.isShown && it.width > 0 && it.height > 0 }
            }
            // Falls back to the second id when the first is missing or hidden.
            val turn = baidu(parent, "bn_rg_main_guide_view")
                ?: baidu(parent, "bnav_rg_left_panel")
            val leftEdge = turn?.let { leftInPar(it) + it.width }
            val bucket = baidu(parent, "nsdk_rg_right_bucket")
                ?.takeIf { it.width >= 40 * density }
            val rightEdge = bucket?.let { leftInPar(it) }
            val navRight = ViewCompat.getRootWindowInsets(parent)
                ?.getInsets(WindowInsetsCompat.Type.navigationBars())?.right ?: 0

            // Example: density 2, parent 2400px, no nav inset. The defaults are left 780 and right
            // 2400−134=2266, a 1486px lane that passes the 200dp (400px) check. An obstacle at 900
            // then moves left to 916.
            var left = leftEdge
                ?.takeIf { it in 1 until parent.width }
                ?: (390 * density).toInt()
            var right = rightEdge
                ?.takeIf { it in 1 until parent.width }
                ?: (parent.width - navRight - 67 * density).toInt()
            // 空带不足 200dp 时退回默认边界。
            if (right - left < (200 * density).toInt()) { left = (390 * density).toInt(); right = (parent.width - navRight - 67 * density).toInt() }
            val obstacle = leftObstaclePx?.invoke()
            if (obstacle != null) left = maxOf(left, obstacle + (8 * density).toInt())

            val laneTop = naviStatusBarBottomPx(parent) + (12 * density).toInt()
            // Lane width in dp minus 24, capped at 340 and floored at 200. With the example above,
            // 675−24 caps to 340. A 300px lane at density 2 gives 126, which is raised to 200, so
            // the card can be wider than a narrow lane.
            landMaxWidthDp = minOf(340, ((right - left) / density).toInt() - 24)
                .coerceAtLeast(200)
            // 顶端锚定在状态栏底下 12dp,水平居中后再平移到空带中线。
            if (lp.gravity != (Gravity.TOP or Gravity.CENTER_HORIZONTAL) || lp.topMargin != laneTop) {
                lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                lp.setMargins(0, laneTop, 0, 0)
                view.layoutParams = lp
            }
            val mid = (left + right) / 2f
            // With lane 916–2266 the midpoint is 1591, so the view shifts 1591−1200=391px right of
            // centre.
            view.translationX = mid - parent.width / 2f
            NaviDebug.note("换段横幅横屏落位:窗宽 ${(parent.width / density).toInt()}dp,空带 x ${(left / density).toInt()}–${(right / density).toInt()}dp" +
                "(转向卡右=${leftEdge?.let { (it / density).toInt() } ?: "量不到"},右列左=${rightEdge?.let { (it / density).toInt() } ?: "量不到"}," +
                "竖条右=${obstacle?.let { (it / density).toInt() } ?: "无"}),卡宽 ≤ ${landMaxWidthDp}dp,顶 ${(laneTop / density).toInt()}dp")
            // Vertical position comes from TOP gravity plus topMargin, so no extra translationY is
            // needed.
            return 0f
        }

        // 竖屏:正中,略向下偏移。
        landMaxWidthDp = null
        // Resets the landscape gravity and margin when rotating back, so the card is centred
        // again.
        if (lp.gravity != Gravity.CENTER || lp.topMargin != 0) {
            lp.gravity = Gravity.CENTER
            lp.setMargins(0, 0, 0, 0)
            view.layoutParams = lp
        }
        view.translationX = 0f
        view.translationZ = 0f
        // The offset scales with host height. For example, a 2000px host moves the card about
        // 200px below centre.
        return parent.height * 0.100000024f
    }
}
