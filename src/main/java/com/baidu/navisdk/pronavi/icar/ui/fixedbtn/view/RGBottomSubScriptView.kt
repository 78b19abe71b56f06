/*
 * Shows a subscript label whose visibility follows states observed from a view model. After
 * setOwner and setUiContext, a() subscribes four observers using the owner, and c() removes them;
 * each returns silently when its weak reference is missing or cleared. The full and search
 * observers update flags and call d(), which recomputes visibility. The content observer stores
 * the text, recomputes visibility and wraps the text change in alphaAnim calls only while the
 * label is visible.
 */
package com.baidu.navisdk.pronavi.icar.ui.fixedbtn.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.Animation
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.baidu.navisdk.embed.R
import com.baidu.navisdk.util.common.i
import java.lang.ref.WeakReference

class RGBottomSubScriptView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Null when the inflated layout lacks the id, and every use checks for that.
     */
    private var subscriptText: TextView? = null
    private var isFull = false
    /**
     * True only when the observed search state equals 1.
     */
    private var isSearch = false
    private var preferRouteNum = 0
    private var extraInfo = ""
    /**
     * Held weakly; once the owner is gone, a() returns without subscribing.
     */
    private var ownerRef: WeakReference<LifecycleOwner>? = null
    private var uiContextRef: WeakReference<com.baidu.navisdk.pronavi.ui.base.b>? = null
    /**
     * Created only when the label was found, so every later alphaAnim call is skipped otherwise.
     */
    private var alphaAnim: com.baidu.navisdk.ui.alphaanim.a? = null

    /**
     * Order matters: inflating attaches the layout to this view, the label lookup needs it, and
     * b() needs alphaAnim already set.
     */
    init {
        LayoutInflater.from(context)
            .inflate(R.layout.bnav_rg_icar_bottom_subscript_layout, this, true)
        subscriptText = findViewById(R.id.bn_img_txt_btn_subscript)
        if (subscriptText != null) {
            alphaAnim = com.baidu.navisdk.ui.alphaanim.a(this, subscriptText!!)
        }
        b()
    }

    /**
     * Both calls are skipped when alphaAnim is null, so the listener's alphaAnim!! is reached only
     * after alphaAnim was set, and no shown code resets it to null.
     */
    fun b() {
        alphaAnim?.b(RGBottomSubScriptView.b())
        alphaAnim?.a(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                alphaAnim!!.d()
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
    }

    fun setOwner(owner: LifecycleOwner) {
        ownerRef = WeakReference<LifecycleOwner>(owner)
    }

    fun setUiContext(uiContext: com.baidu.navisdk.pronavi.ui.base.b) {
        uiContextRef = WeakReference(uiContext)
    }

    /**
     * Needs setOwner and setUiContext first; the owner is re-read from its weak reference for
     * every observe call.
     */
    fun a() {
        if (i.PRO_NAV.d()) {
            i.PRO_NAV.e("RGBottomSubScriptView", "bindData")
        }
        if (ownerRef == null || ownerRef!!.get() == null) {
            return
        }
        val viewModel = uiContextRef?.get()?.c(com.baidu.navisdk.pronavi.data.vm.multiroute.a::class.java)
            ?: return
        viewModel.d().observe(ownerRef?.get()!!, fullObserver)
        viewModel.h().observe(ownerRef?.get()!!, searchObserver)
        viewModel.g().observe(ownerRef?.get()!!, contentObserver)
        viewModel.e().observe(ownerRef?.get()!!, statusObserver)
    }

    /**
     * Unlike a(), this needs only the ui context, not the owner.
     */
    fun c() {
        if (i.PRO_NAV.d()) {
            i.PRO_NAV.e("RGBottomSubScriptView", "unBindData")
        }
        if (uiContextRef == null || uiContextRef!!.get() == null) {
            return
        }
        val viewModel = uiContextRef!!.get()!!.c(com.baidu.navisdk.pronavi.data.vm.multiroute.a::class.java)
            ?: return
        viewModel.d().removeObserver(fullObserver)
        viewModel.h().removeObserver(searchObserver)
        viewModel.g().removeObserver(contentObserver)
        viewModel.e().removeObserver(statusObserver)
    }

    private fun onUpdateFullState(isFull: Boolean) {
        if (i.PRO_NAV.d()) {
            i.PRO_NAV.e("RGBottomSubScriptView", "onUpdateFullState to " + isFull)
        }
        this.isFull = isFull
        d()
    }

    private fun onUpdateSearchState(state: Int) {
        if (i.PRO_NAV.d()) {
            i.PRO_NAV.e("RGBottomSubScriptView", "onUpdateSearchState to " + state)
        }
        this.isSearch = state == 1
        d()
    }

    /**
     * Example: with isFull and isSearch false, preferRouteNum 0 and extraInfo empty, the label is
     * GONE; content "x" makes it VISIBLE; isFull true hides it whatever the content.
     */
    fun d() {
        if (i.PRO_NAV.d()) {
            i.PRO_NAV.e(
                "RGBottomSubScriptView",
                "updateSubScriptVisibility isFull = " + isFull + " isSearch = " + isSearch + " preferRouteNum = " + preferRouteNum + " content = " + extraInfo
            )
        }
        if (!isFull && !isSearch && (preferRouteNum > 0 || extraInfo.length > 0)) {
            if (i.PRO_NAV.d()) {
                i.PRO_NAV.e("RGBottomSubScriptView", "updateSubScriptVisibility VISIBLE")
            }
            if (subscriptText != null) {
                subscriptText!!.visibility = VISIBLE
            }
        } else {
            if (i.PRO_NAV.d()) {
                i.PRO_NAV.e("RGBottomSubScriptView", "updateSubScriptVisibility GONE")
            }
            if (subscriptText != null) {
                subscriptText!!.visibility = GONE
            }
        }
    }

    /**
     * Changes only the text, never the visibility.
     */
    fun a(content: String) {
        if (subscriptText == null) {
            return
        }
        subscriptText!!.text = content
    }

    /**
     * These observers are declared after init, so they are still unset while init runs; a() must
     * not be called from init.
     */
    private val fullObserver = Observer { isFull: Boolean -> onUpdateFullState(isFull) }
    private val searchObserver = Observer { state: Int -> onUpdateSearchState(state) }
    private val contentObserver = Observer { content: String ->
        if (i.PRO_NAV.d()) {
            i.PRO_NAV.e("RGBottomSubScriptView", "ResultContent onChanged to $content")
        }
        extraInfo = content
        // Visibility is recomputed first, so the checks below see the state for the new content,
        // e.g. a hidden label that gets non-empty text becomes visible and is animated.
        d()
        if (subscriptText != null) {
            // 隐藏的时候不播放动画。
            if (subscriptText!!.visibility == VISIBLE) {
                alphaAnim?.c()
            }
            a(content)
            // Reads the same visibility as above, because a(content) does not change it.
            if (subscriptText!!.visibility == VISIBLE) {
                alphaAnim?.d()
            }
        }
    }
    private val statusObserver = Observer { enable: Boolean -> }
}
