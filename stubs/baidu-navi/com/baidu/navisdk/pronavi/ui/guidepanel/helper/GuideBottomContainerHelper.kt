// Stand-in for Baidu Navi SDK's com.baidu.navisdk.pronavi.ui.guidepanel.helper.GuideBottomContainerHelper (not served): slides the guide panel's bottom container in and out below the main guide.
package com.baidu.navisdk.pronavi.ui.guidepanel.helper

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup

class GuideBottomContainerHelper(
    private val panel: View,
    private val container: View,
    marginTop: Int,
    private val bottomHeight: Int,
    private val laneHeight: Int,
) {
    private var animationCallback: GuideHelperCallback? = null
    private var helperCallback: GuideHelperCallback? = null
    private var containerListener: AnimatorListenerAdapter? = null
    private var animator: ObjectAnimator? = null

    init {
        updateMarginTop(marginTop, false)
    }

    fun setAnimationCallback(cb: GuideHelperCallback) {
        animationCallback = cb
    }

    fun setHelperCallback(cb: GuideHelperCallback?) {
        helperCallback = cb
    }

    fun setContainerAnimatorListener(l: AnimatorListenerAdapter) {
        containerListener = l
    }

    fun showBottomContainer(animate: Boolean) {
        animator?.cancel()
        container.visibility = View.VISIBLE
        if (!animate) {
            container.translationY = 0f
            shown()
            return
        }
        animator = ObjectAnimator.ofFloat(container, View.TRANSLATION_Y, -bottomHeight.toFloat(), 0f).apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) = shown()
            })
            start()
        }
    }

    fun hideBottomContainer(animate: Boolean) {
        animator?.cancel()
        if (!animate) {
            container.visibility = View.GONE
            hidden()
            return
        }
        animator = ObjectAnimator.ofFloat(container, View.TRANSLATION_Y, 0f, -bottomHeight.toFloat()).apply {
            containerListener?.let { addListener(it) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) = hidden()
            })
            start()
        }
    }

    private fun shown() {
        animationCallback?.onBottomContainerShown()
        helperCallback?.onBottomContainerShown()
    }

    private fun hidden() {
        animationCallback?.onBottomContainerHidden()
        helperCallback?.onBottomContainerHidden()
    }

    /** Puts the container [marginTop] below the panel's top (room for the lane row included in its height). */
    fun updateMarginTop(marginTop: Int, requestLayout: Boolean) {
        val lp = container.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        lp.topMargin = marginTop
        lp.height = bottomHeight + laneHeight
        container.layoutParams = lp
        if (requestLayout) panel.requestLayout()
    }

    fun release() {
        animator?.cancel()
        animator = null
        animationCallback = null
        helperCallback = null
        containerListener = null
    }
}
