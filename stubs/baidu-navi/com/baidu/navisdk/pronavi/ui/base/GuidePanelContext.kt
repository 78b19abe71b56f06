// Stand-in for Baidu Navi SDK's com.baidu.navisdk.pronavi.ui.base.GuidePanelContext (not served): the guide panel's context and its style adapter.
package com.baidu.navisdk.pronavi.ui.base

import android.content.Context
import android.graphics.Outline
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider

open class GuidePanelContext(private val ctx: Context) {
    /** Inflates panel layouts and rounds their corners. */
    class StyleAdapter {
        fun inflateLayout(context: Context?, layoutId: Int, parent: ViewGroup, tag: String): View =
            LayoutInflater.from(context ?: parent.context).inflate(layoutId, parent, true)

        /** Clips [view] to corners of the radius in dimension [radiusRes]. */
        fun applyCornerRadius(tag: String, view: View?, radiusRes: Int) {
            view ?: return
            val r = view.resources.getDimension(radiusRes)
            view.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(v: View, outline: Outline) = outline.setRoundRect(0, 0, v.width, v.height, r)
            }
            view.clipToOutline = true
        }
    }

    private val styleAdapter = StyleAdapter()

    fun getContext(): Context = ctx

    fun getStyleAdapter(): StyleAdapter = styleAdapter
}
