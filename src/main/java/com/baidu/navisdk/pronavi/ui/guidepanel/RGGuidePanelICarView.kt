/*
 * Adapts the 2D route-guidance panel to the in-car layout: bind sets the in-car background, fixes
 * the main guide view to the landscape width, and builds a GuideBottomContainerHelper that shows,
 * hides and positions the bottom container. The isBottomHiding flag is set by hideGuideBottom and
 * cleared by showGuideBottom, and the container animator listener reads it to decide whether a
 * finished animation should leave the container GONE. A margin change is applied either at once or
 * through a delayed worker task that reads the most recently stored margin. The show, hide, margin
 * and callback methods reach the helper only after bind has created it.
 */
package com.baidu.navisdk.pronavi.ui.guidepanel

import android.annotation.SuppressLint
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.baidu.navisdk.embed.R
import com.baidu.navisdk.pronavi.ui.base.GuidePanelContext
import com.baidu.navisdk.pronavi.ui.guidepanel.helper.GuideBottomContainerHelper
import com.baidu.navisdk.pronavi.ui.guidepanel.helper.GuideHelperCallback
import com.baidu.navisdk.pronavi.util.PanelDimens
import com.baidu.navisdk.ui.util.ViewUtils
import com.baidu.navisdk.util.common.LogUtil2
import com.baidu.navisdk.util.jar.JarUtils
import com.baidu.navisdk.util.worker.lite.NamedWorkerTask
import com.baidu.navisdk.util.worker.lite.WorkerCenter

/**
 * @description: icar诱导面板
 */
@SuppressLint("ViewConstructor")
class RGGuidePanelICarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RGGuidePanel2DView(context, attrs, defStyleAttr) {
    /**
     * Null until bind calls createGuideHelper; every use goes through ?., so requests made before
     * bind are dropped.
     */
    private var guideHelper: GuideBottomContainerHelper? = null
    /**
     * Starts as the same land height plus shadow offset that createGuideHelper gives the helper,
     * and is overwritten by setBottomContainerMarginTop so the delayed task can apply the newest
     * value.
     */
    private var bottomContainerMarginTop = JarUtils.getResources()
        .getDimensionPixelOffset(R.dimen.nsdk_rg_guide_panel_icar_land_height) +
            JarUtils.getResources()
                .getDimensionPixelOffset(R.dimen.nsdk_rg_guide_panel_icar_l_shadow_top)
    /**
     * Mirrors the flag passed to the parent, so that show and hide can tell the helper whether to
     * animate.
     */
    private var supportAnimator: Boolean = true
    /**
     * True from hideGuideBottom until the next showGuideBottom.
     */
    private var isBottomHiding: Boolean = false
    override fun layoutId() = R.layout.nsdk_layout_rg_mapmode_guide_panel_carlife

    override fun setSupportAnimator(isSupportAnimator: Boolean) {
        super.setSupportAnimator(isSupportAnimator)
        supportAnimator = isSupportAnimator
    }

    /**
     * 显示诱导箭头(带动画)
     */
    override fun showGuideBottom() {
        // When the parent's check refuses, neither visibility nor isBottomHiding changes, so a
        // hide that is still running still ends with the container GONE.
        if (!canShowGuideBottom()) {
            return
        }
        //确保llBottomContainer一定是显示的
        guideBottomContainer?.visibility = View.VISIBLE
        // Cleared before the show starts, so a hide animation that ends afterwards does not set
        // the container back to GONE.
        isBottomHiding = false
        guideHelper?.showBottomContainer(supportAnimator)
    }

    /**
     * 隐藏诱导箭头（带动画）
     */
    override fun hideGuideBottom() {
        isBottomHiding = true
        guideHelper?.hideBottomContainer(supportAnimator)
    }

    override fun bind(ctx: GuidePanelContext?) {
        super.bind(ctx)
        ViewUtils.setBackgroundResource(rootView, R.drawable.nsdk_rg_icar_guide_panel_bg)
        // Must follow super.bind because createGuideHelper dereferences guideBottomContainer with
        // !! and throws if it is still null; setupAnimationListeners must come after it, since
        // with a null helper the registrations would silently do nothing.
        createGuideHelper()
        //设置动画监听
        setupAnimationListeners()
        adjustLandLeftPanelWidth()
    }

    /**
     * 动态改变左侧宽度
     */
    private fun adjustLandLeftPanelWidth() {
        if (LogUtil2.PRO_NAV.d()) {
            LogUtil2.PRO_NAV.e(TAG, "changeLandLeftPanelWidth: $width")
        }
        val landMainGuideWidth =
            JarUtils.getResources().getDimensionPixelOffset(PanelDimens.landMainGuideWidthRes())
        mainGuideView?.let {
            val params = it.layoutParams as ViewGroup.MarginLayoutParams
            // Writes the width and requests a layout only when it differs, so repeated binds with
            // an unchanged landscape width cause no extra layout pass.
            if (params.width != landMainGuideWidth) {
                params.width = landMainGuideWidth
                mainGuideView?.requestLayout()
            }
        }
    }

    /**
     * 展示/隐藏车标
     */
    override fun onCarPointShowChanged(isShow: Boolean) {
        setCarPointShow(isShow)
        if (isShow) {
            showGuideBottom()
        } else {
            val container = guideBottomContainer
            // Hides only a container that is currently VISIBLE, so no hide animation starts on one
            // that is already GONE.
            if (container?.visibility == VISIBLE) {
                hideGuideBottom()
            }
        }

    }

    private fun setupAnimationListeners() {
        // 添加显示/隐藏的动画结束监听器
        guideHelper?.setAnimationCallback(object : GuideHelperCallback {})
        // 添加容器显示/隐藏的动画监听
        guideHelper?.setContainerAnimatorListener(object : AnimatorListenerAdapter() {

            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                if (LogUtil2.PRO_NAV.d()) {
                    LogUtil2.PRO_NAV.e(TAG, "onAnimationEnd guideBottomContainer gone ")
                }
                // A finished hide animation leaves the container GONE. showGuideBottom
                // sets it back to VISIBLE before asking the helper to show it.
                if (isBottomHiding) {
                    guideBottomContainer?.visibility = GONE
                }
            }
        })
    }

    override fun release() {
        super.release()
        guideHelper?.release()
    }

    override fun setBottomContainerMarginTop(marginTop: Int, isRealtimeChange: Boolean) {
        if (LogUtil2.PRO_NAV.d()) {
            LogUtil2.PRO_NAV.e(TAG, "setBottomContainerMarginTop margin = $marginTop")
        }
        bottomContainerMarginTop = marginTop
        // When true, each call only stores the value and posts delayRunnable 500 ms later; the
        // task reads bottomContainerMarginTop when it runs, so a burst of calls inside that window
        // all apply the last margin, though each call posts the task again.
        if (isRealtimeChange) {
            //实时变化，低频更新
            WorkerCenter.postDelayed(delayRunnable, 500L)
        } else {
            // 高频更新
            guideHelper?.updateMarginTop(marginTop, true)
        }
    }

    /**
     * Posted by setBottomContainerMarginTop; passes true to updateMarginTop just as the immediate
     * branch does.
     */
    val delayRunnable = object : NamedWorkerTask("BNWorkerCenter-onReallytoUpdateBaseMargin") {
        override fun run() {
            if (LogUtil2.PRO_NAV.d()) {
                LogUtil2.PRO_NAV.e("BNWorkerCenter", "update bottom container base margin")
            }
            guideHelper?.updateMarginTop(bottomContainerMarginTop, true)
        }
    }

    override fun setHelperCallback(callback: GuideHelperCallback?) {
        // Before bind the helper is null, so the callback is discarded and not kept for a later
        // helper.
        guideHelper?.setHelperCallback(callback)
    }

    private fun createGuideHelper() {
        val guidePick = guideBottomContainer!!
        val mainGuideHeight = JarUtils.getResources()
            .getDimensionPixelOffset(R.dimen.nsdk_rg_guide_panel_icar_land_height)
        // For example, a land height of 120 px and a shadow offset of 6 px give an initial margin
        // of 126 px, the same sum that bottomContainerMarginTop starts with.
        val marginTop = mainGuideHeight + JarUtils.getResources()
            .getDimensionPixelOffset(R.dimen.nsdk_rg_guide_panel_icar_l_shadow_top)
        val bottomHeight = JarUtils.getResources()
            .getDimensionPixelOffset(R.dimen.nsdk_rg_guide_panel_icar_bottom_container_height)
        val laneHeight = JarUtils.getResources()
            .getDimensionPixelOffset(R.dimen.nsdk_rg_guide_panel_icar_lane_container_height)
        guideHelper = GuideBottomContainerHelper(
            this, guidePick, marginTop, bottomHeight, laneHeight
        )
    }
}
