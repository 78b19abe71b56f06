// Stand-in for Baidu Navi SDK's com.baidu.navisdk.ui.alphaanim.TextAnimationHelper (not served): fades a text view out and in.
package com.baidu.navisdk.ui.alphaanim

import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import com.baidu.navisdk.ui.widget.BNVisibleListenTextView

class TextAnimationHelper(private val parent: ViewGroup, private val text: BNVisibleListenTextView) {
    private var showListener: Animation.AnimationListener? = null
    private var hideListener: Animation.AnimationListener? = null

    fun setShowListener(l: Animation.AnimationListener) {
        showListener = l
    }

    fun setHideListener(l: Animation.AnimationListener) {
        hideListener = l
    }

    fun startShowAnimation() = start(0f, 1f, showListener)

    fun startHideAnimation() = start(1f, 0f, hideListener)

    private fun start(from: Float, to: Float, l: Animation.AnimationListener?) {
        val a = AlphaAnimation(from, to).apply {
            duration = FADE_MS
            fillAfter = true
            setAnimationListener(l)
        }
        text.startAnimation(a)
    }

    fun cancelAnimation() {
        text.animation?.setAnimationListener(null)
        text.clearAnimation()
    }

    fun release() {
        cancelAnimation()
        showListener = null
        hideListener = null
    }

    private companion object {
        const val FADE_MS = 300L
    }
}
