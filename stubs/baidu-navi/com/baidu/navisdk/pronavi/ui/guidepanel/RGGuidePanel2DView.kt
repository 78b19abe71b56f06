// Stand-in for Baidu Navi SDK's com.baidu.navisdk.pronavi.ui.guidepanel.RGGuidePanel2DView (not served): the base of the 2D guide panels; inflates the panel's layout, finds its main guide and bottom container, and shows or hides the container.
package com.baidu.navisdk.pronavi.ui.guidepanel

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.baidu.navisdk.embed.R
import com.baidu.navisdk.pronavi.data.vm.routeguide.classic.RouteGuideShowModel
import com.baidu.navisdk.pronavi.ui.base.GuidePanelContext
import com.baidu.navisdk.pronavi.ui.guidepanel.helper.GuideHelperCallback

abstract class RGGuidePanel2DView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    panelContext: GuidePanelContext? = null,
) : FrameLayout(context, attrs, defStyleAttr) {
    /** Set by [bind]. */
    protected var guideBottomContainer: View? = null
    protected var mainGuideView: View? = null
    private var carPointShow = true
    private var refreshTag = false
    private var supportAnimatorBase = true

    init {
        inflateView(context, panelContext)
    }

    abstract fun layoutId(): Int

    open fun inflateView(context: Context?, ctx: GuidePanelContext?) {
        LayoutInflater.from(context ?: getContext()).inflate(layoutId(), this, true)
    }

    /** Finds the panel's parts; called once the panel is shown with its context. */
    open fun bind(ctx: GuidePanelContext?) {
        mainGuideView = findViewById(R.id.bn_rg_main_guide_view)
        guideBottomContainer = findViewById(R.id.bn_rg_guide_bottom_container)
    }

    open fun setSupportAnimator(isSupportAnimator: Boolean) {
        supportAnimatorBase = isSupportAnimator
    }

    /** The container shows only while the car point shows. */
    fun canShowGuideBottom(): Boolean = carPointShow && guideBottomContainer != null

    open fun showGuideBottom() {
        if (canShowGuideBottom()) guideBottomContainer?.visibility = VISIBLE
    }

    open fun hideGuideBottom() {
        guideBottomContainer?.visibility = GONE
    }

    fun setCarPointShow(isShow: Boolean) {
        carPointShow = isShow
    }

    open fun onCarPointShowChanged(isShow: Boolean) {
        setCarPointShow(isShow)
        if (isShow) showGuideBottom() else hideGuideBottom()
    }

    open fun setBottomContainerMarginTop(marginTop: Int, isRealtimeChange: Boolean) {
        val lp = guideBottomContainer?.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        lp.topMargin = marginTop
        guideBottomContainer?.layoutParams = lp
    }

    open fun setHelperCallback(callback: GuideHelperCallback?) {}

    open fun updateCornerRadius(radius: Int?) {}

    /** Marks the next update a repeat of the last one. */
    fun setRefreshTag(refresh: Boolean) {
        refreshTag = refresh
    }

    fun isRefreshTag(): Boolean = refreshTag

    open fun updateIcon(showModel: RouteGuideShowModel) {}

    open fun updateLinkText(showModel: RouteGuideShowModel) {}

    open fun release() {
        guideBottomContainer = null
        mainGuideView = null
    }

    companion object {
        const val TAG = "RGGuidePanel2DView"
    }
}
