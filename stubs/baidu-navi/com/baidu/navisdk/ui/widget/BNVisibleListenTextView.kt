// Stand-in for Baidu Navi SDK's com.baidu.navisdk.ui.widget.BNVisibleListenTextView (not served): a TextView that tells a listener when its visibility changes.
package com.baidu.navisdk.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

class BNVisibleListenTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {
    interface VisibleListener {
        fun onVisibilityChanged(visibility: Int)
    }

    var visibleListener: VisibleListener? = null

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        visibleListener?.onVisibilityChanged(if (isShown) VISIBLE else GONE)
    }
}
