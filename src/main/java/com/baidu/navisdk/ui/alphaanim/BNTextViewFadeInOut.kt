/*
 * Cycles a text view through a list of strings, fading each one out and the next one in every
 * durationMs. It runs only while the view is visible, showing is requested and the screen is on.
 * setTextView supplies the views and setContents the items. With more than one item, initTextView
 * wires the attach, visibility and animation listeners, and a delayed worker advances index and
 * calls changeText. changeText starts a hide animation, and the end of that animation starts the
 * show animation, which writes the text. Attaching the parent registers a screen-off and
 * user-present receiver, and detaching unregisters it. Every state change goes through
 * updateRunning, which starts or cancels the worker only when the combined running state flips.
 */
package com.baidu.navisdk.ui.alphaanim

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import com.baidu.navisdk.ui.widget.BNVisibleListenTextView
import com.baidu.navisdk.util.common.LogUtil2
import com.baidu.navisdk.util.worker.lite.LiteWorker
import com.baidu.navisdk.util.worker.lite.NamedWorkerTask

class BNTextViewFadeInOut(private val context: Context) {

    private val contents = mutableListOf<CharSequence>()
    /**
     * Grows without bound; currentContent wraps it, so index 5 with 3 items shows item 2.
     */
    private var index = 0
    private var durationMs = 5_000L

    /**
     * Last computed running state; updateRunning acts only when the new value differs from this
     * one.
     */
    private var running = false
    private var textShown = false
    /**
     * Set when the screen receiver is registered and by updateContents, and cleared by
     * requestHide.
     */
    private var showRequested = false
    /**
     * Goes false on screen off and back to true on user present.
     */
    private var enabled = true

    /**
     * True from updateContents until the next changeText; while true, updateRunning drops
     * forceReset, so the first item of new contents is set directly instead of through a hide
     * animation.
     */
    private var contentsPending = true

    /**
     * Keeps listeners from being attached twice to the same view; setTextView and release reset
     * it.
     */
    private var initialized = false
    private var worker: NamedWorkerTask? = null
    private var textView: BNVisibleListenTextView? = null
    private var parentView: ViewGroup? = null
    private var animationHelper: TextAnimationHelper? = null

    private val screenReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(subContext: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    enabled = false
                    // Because enabled is now false, running turns false and the worker is
                    // cancelled.
                    refreshRunning()
                }

                Intent.ACTION_USER_PRESENT -> {
                    enabled = true
                    // Passes false so the resumed item is written directly, with no fade.
                    updateRunning(false)
                }
            }
        }
    }

    private val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            registerScreenReceiver()
        }

        override fun onViewDetachedFromWindow(v: View) {
            unregisterScreenReceiver()
        }
    }

    private val visibleListener = object : BNVisibleListenTextView.VisibleListener {
        override fun onVisibilityChanged(visibility: Int) {
            this@BNTextViewFadeInOut.onVisibilityChanged(visibility)
        }
    }

    private fun initTextView() {
        // The view pair is set together by setTextView, so parentView is non-null here whenever
        // textView is.
        if (!initialized && textView != null) {
            if (LogUtil2.PRO_NAV.isLoggable()) LogUtil2.PRO_NAV.e(TAG,"init: start")
            initialized = true
            parentView?.addOnAttachStateChangeListener(attachListener)
            textView?.visibleListener = visibleListener
            if (textView != null && animationHelper == null) {
                if (LogUtil2.PRO_NAV.isLoggable()) LogUtil2.PRO_NAV.e(TAG,"init: create")
                animationHelper = TextAnimationHelper(parentView!!, textView!!)
                attachAnimationListeners()
                // Seeds textShown from the view's current state, so rotation can start without
                // waiting for a visibility callback.
                textShown = textView?.isShown ?: false
            }
        }
    }

    private fun attachAnimationListeners() {
        animationHelper?.setShowListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                if (LogUtil2.PRO_NAV.isLoggable()) LogUtil2.PRO_NAV.e(TAG,"textAnimationHelper show start")
                // The text is written at both start and end; each write reads currentContent
                // afresh, so an index change in between is picked up.
                setTextContent(currentContent())
            }

            override fun onAnimationEnd(animation: Animation?) {
                if (LogUtil2.PRO_NAV.isLoggable()) LogUtil2.PRO_NAV.e(TAG,"textAnimationHelper show end")
                setTextContent(currentContent())
            }

            override fun onAnimationRepeat(animation: Animation?) = Unit
        })
        animationHelper?.setHideListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                if (LogUtil2.PRO_NAV.isLoggable()) LogUtil2.PRO_NAV.e(TAG,"textAnimationHelper hide start")
            }

            override fun onAnimationEnd(animation: Animation?) {
                if (LogUtil2.PRO_NAV.isLoggable()) LogUtil2.PRO_NAV.e(TAG,"textAnimationHelper hide end")
                // Chains hide into show, giving the fade-out-then-fade-in cycle that
                // changeText(true) starts.
                animationHelper?.startShowAnimation()
            }

            override fun onAnimationRepeat(animation: Animation?) = Unit
        })
    }

    private fun registerScreenReceiver() {
        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        // On API 33 and above the receiver is registered as not exported; older levels use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                screenReceiver,
                intentFilter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            context.registerReceiver(screenReceiver, intentFilter)
        }
        // Attaching therefore also requests showing, so a reattached view resumes rotation if it
        // is visible and the screen is on.
        requestShow()
    }

    private fun unregisterScreenReceiver() {
        textShown = false
        // unregisterReceiver throws if the receiver is not registered, for example when release
        // runs before any attach; the error is only logged.
        try {
            context.unregisterReceiver(screenReceiver)
        } catch (e: Exception) {
            if (LogUtil2.PRO_NAV.isLoggable()) LogUtil2.PRO_NAV.e(TAG,"receiver not registed: error = ${e.message}")
        }
        refreshRunning()
    }

    private fun onVisibilityChanged(visibility: Int) {
        // Any state other than VISIBLE counts as hidden and stops the rotation.
        textShown = visibility == View.VISIBLE
        updateRunning(false)
    }

    private fun requestShow() {
        showRequested = true
        refreshRunning()
    }

    private fun requestHide() {
        showRequested = false
        refreshRunning()
    }

    private fun refreshRunning() {
        updateRunning(true)
    }

    fun setTextView(parentView: ViewGroup, textView: BNVisibleListenTextView) {
        // The same pair returns early, so listeners, index and the running state are left as they
        // are.
        if (parentView == this.parentView && textView == this.textView) {
            if (LogUtil2.PRO_NAV.isLoggable()) LogUtil2.PRO_NAV.e(TAG,"updateTextView: parentView or textView not change")
            return
        }
        if (LogUtil2.PRO_NAV.isLoggable()) LogUtil2.PRO_NAV.e(TAG,"updateTextView: parentView or textView change")
        // Stops the worker before the old views lose their listeners and animation helper.
        requestHide()

        initialized = false
        this.textView?.visibleListener = null
        this.parentView?.removeOnAttachStateChangeListener(attachListener)
        animationHelper?.release()
        animationHelper = null

        this.parentView = parentView
        this.textView = textView
        // Replays the stored items onto the new views, which initializes them and restarts
        // rotation when there is more than one item.
        if (contents.isNotEmpty()) {
            // Copy first: updateContents clears this.contents before refilling it.
            updateContents(contents.toList(), durationMs)
        }
    }

    // The rotation runs only while the text is shown, showing is requested and the screen is on.
    private fun updateRunning(forceReset: Boolean) {
        if (LogUtil2.PRO_NAV.isLoggable()) LogUtil2.PRO_NAV.e(TAG,"updateRunning: $forceReset")
        // A forced reset is ignored while new contents have not been shown yet.
        val forceReset = forceReset && !contentsPending
        val running = textShown && showRequested && enabled
        if (running != this.running) {
            if (LogUtil2.PRO_NAV.isLoggable()) LogUtil2.PRO_NAV.e(TAG,"updateRunning running: $running")
            this.running = running
            if (running) {
                // Shows the current item at once, then queues the first advance; for example,
                // resuming at index 2 shows item 2 now and item 3 after durationMs.
                changeText(forceReset)
                LiteWorker.executeDelayed(getWorker(), durationMs)
            } else {
                LiteWorker.cancel(getWorker())
            }
        }
    }

    fun setContents(contents: List<CharSequence>, durationMs: Long) {
        // List equality compares elements, so an equal list keeps the current index and leaves the
        // rotation running.
        if (this.contents == contents) {
            if (LogUtil2.PRO_NAV.isLoggable()) LogUtil2.PRO_NAV.e(TAG,"updateContents: contents is equals")
            return
        }
        updateContents(contents, durationMs)
    }

    private fun currentContent(): CharSequence {
        return if (contents.isNotEmpty()) {
            contents[index % contents.size]
        } else {
            ""
        }
    }

    fun release() {
        requestHide()
        initialized = false
        textView?.visibleListener = null
        parentView?.removeOnAttachStateChangeListener(attachListener)
        // Also clears textShown and recomputes the running state.
        unregisterScreenReceiver()
        animationHelper?.release()
        animationHelper = null
        parentView = null
        textView = null
    }

    private fun changeText(reset: Boolean) {
        if (LogUtil2.PRO_NAV.isLoggable()) LogUtil2.PRO_NAV.e(TAG,"changeText: $reset")
        animationHelper?.cancelAnimation()
        val currentContent = currentContent()
        val foreTextNoEquals = textView?.text != currentContent
        // Animates only for a forced change to different text; if the next item equals what is
        // already displayed, it is written directly.
        if (reset && foreTextNoEquals) {
            animationHelper?.startHideAnimation()
        } else {
            setTextContent(currentContent)
        }
        contentsPending = false
    }

    private fun setTextContent(text: CharSequence) {
        if (LogUtil2.PRO_NAV.isLoggable()) LogUtil2.PRO_NAV.e(TAG,"setTextContent: $text")
        textView?.text = text
    }

    private fun getWorker(): NamedWorkerTask {
        if (worker == null) {
            worker = object : NamedWorkerTask(TAG) {
                override fun run() {
                    // A run that arrives after running turned false stops without advancing or
                    // rescheduling.
                    if (!running) return
                    index++
                    changeText(true)
                    // Each run queues the next, so the worker keeps cycling until it is cancelled.
                    LiteWorker.executeDelayed(this, durationMs)
                }
            }
        }
        return worker!!
    }

    private fun updateContents(contents: List<CharSequence>, durationMs: Long) {
        // Stops rotation before the list is replaced, so the worker never reads a half-filled
        // list.
        requestHide()
        this.durationMs = durationMs
        animationHelper?.cancelAnimation()
        contentsPending = true
        this.contents.clear()
        this.contents.addAll(contents)
        index = 0
        if (textView == null) {
            if (LogUtil2.PRO_NAV.isLoggable()) LogUtil2.PRO_NAV.e(TAG,"updateContents: mTextView == null")
            return
        }
        // With zero or one item, the text is written once with no listeners or rotation; an empty
        // list writes an empty string.
        if (this.contents.size > 1) {
            initTextView()
            requestShow()
        } else {
            textView?.text = currentContent()
        }
    }

    companion object {
        private const val TAG = "BNTextViewFadeInOut"
    }
}
