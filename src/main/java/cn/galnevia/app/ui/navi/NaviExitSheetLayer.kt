/*
 * Hosts the Compose exit sheet in a plain view that a caller adds to its layout. show replaces the
 * content on every call, makes the view visible and fades it in. Each of the three actions runs
 * hide before the caller's callback, so the sheet is already gone when that callback runs. hide
 * keeps showing in step with the view and drops the composition, so the next show has to build the
 * content again.
 */
package cn.galnevia.app.ui.navi

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView
import cn.galnevia.app.ui.theme.GalneViaTheme

/**
 * 骑行页内「退出导航」半屏浮层宿主：用 View 承载 **Compose** 浮层 [NaviExitSheetBody]。
 *
 * 三动作（每个都先 [hide] 再回调）：
 * - 结束骑行（`onEndRide`）；
 * - 仅退出导航（`onExitOnly`）；
 * - 收起（`onDismiss`）。
 */
internal class NaviExitSheetLayer(context: Context) {

    /**
     * The view starts GONE and fills its parent, so nothing is drawn or laid out until the first
     * show.
     */
    val view: ComposeView = ComposeView(context).apply {
        visibility = View.GONE
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
    }

    /** 退出浮层是否正开着。 */
    var showing: Boolean = false
        private set

    /**
     * 摆上浮层内容并淡入显示。[quiet] 原样交给 [NaviExitSheetBody]。
     */
    fun show(
        hasCheckinRoute: Boolean,
        sharingWithTeam: Boolean,
        onEndRide: () -> Unit,
        onExitOnly: () -> Unit,
        onDismiss: () -> Unit,
        quiet: Boolean = false,
    ) {
        // Each call replaces the previous content, so callbacks and flags passed to an earlier
        // show are no longer reachable.
        view.setContent {
            GalneViaTheme {
                NaviExitSheetBody(
                    hasCheckinRoute = hasCheckinRoute,
                    sharingWithTeam = sharingWithTeam,
                    onEndRide = {
                        hide()
                        onEndRide()
                    },
                    onExitOnly = {
                        hide()
                        onExitOnly()
                    },
                    onDismiss = {
                        hide()
                        onDismiss()
                    },
                    quiet = quiet,
                )
            }
        }
        view.visibility = View.VISIBLE
        showing = true
        // 短淡入（160 ms）。
        view.alpha = 0f
        view.animate().cancel()
        view.animate().alpha(1f).setDuration(160).start()
    }

    /**
     * 收起浮层：停掉淡入动画；正显示时隐藏、复位透明度并摘掉 Compose 内容。
     */
    fun hide() {
        // showing is cleared and the fade cancelled even when the view is already hidden, so a
        // repeated hide is harmless.
        showing = false
        view.animate().cancel()
        if (view.visibility != View.VISIBLE) return
        view.visibility = View.GONE
        // Opacity is restored in case hide arrives mid-fade, and the composition is then released
        // until the next show sets content.
        view.alpha = 1f
        view.disposeComposition()
    }
}
