// Stand-in for Baidu Navi SDK's com.baidu.navisdk.util.jar.style.DimenCommonView (not served): a view and its recorded size attributes, applied again on demand.
package com.baidu.navisdk.util.jar.style

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.baidu.navisdk.ui.adapter.style.CornerStyle
import java.lang.ref.WeakReference

class DimenCommonView(view: View, private val attrs: List<DimenAttr>?) {
    @JvmField val mKey: Int = view.hashCode()
    @JvmField var mView: WeakReference<View>? = WeakReference(view)
    @JvmField var mWidgetTag: String? = null
    private var padding: Array<DimenAttr?> = arrayOfNulls(4)

    fun setPaddingAttr(left: DimenAttr?, top: DimenAttr?, right: DimenAttr?, bottom: DimenAttr?) {
        padding = arrayOf(left, top, right, bottom)
    }

    /** Reads the recorded sizes again and sets them on the view. */
    fun updateDimen(style: CornerStyle) {
        val v = mView?.get() ?: return
        val res = v.resources
        fun p(i: Int, current: Int) = padding[i]?.px(res)?.toInt() ?: current
        if (padding.any { it != null }) {
            v.setPadding(p(0, v.paddingLeft), p(1, v.paddingTop), p(2, v.paddingRight), p(3, v.paddingBottom))
        }
        val lp = v.layoutParams
        for (a in attrs.orEmpty()) {
            val px = a.px(res).toInt()
            val m = lp as? ViewGroup.MarginLayoutParams
            when (a.name) {
                "layout_width" -> lp?.width = px
                "layout_height" -> lp?.height = px
                "layout_marginTop" -> m?.topMargin = px
                "layout_marginBottom" -> m?.bottomMargin = px
                "layout_marginLeft", "layout_marginStart" -> m?.leftMargin = px
                "layout_marginRight", "layout_marginEnd" -> m?.rightMargin = px
                "layout_marginVertical" -> { m?.topMargin = px; m?.bottomMargin = px }
                "layout_marginHorizon" -> { m?.leftMargin = px; m?.rightMargin = px }
                "textSize" -> (v as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.px(res))
                "minWidth" -> v.minimumWidth = px
                "minHeight" -> v.minimumHeight = px
            }
        }
        if (lp != null) v.layoutParams = lp
    }

    fun clear() {
        mView = null
    }
}
