/*
 * Holds the map view at full size and claims each touch gesture for it as the gesture starts.
 */
package cn.galnevia.app.ui.map

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

/** 百度地图 view 的父 FrameLayout：手势按下 (ACTION_DOWN) 时请求父级不要拦截触摸，
 *  让拖动交给地图，而不是被外层滚动容器拿走。 */
internal class EmbeddedMapHost(context: Context, map: android.view.View) : FrameLayout(context) {
    init {
        addView(
            map,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        )
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // ViewGroup clears the disallow flag at every new ACTION_DOWN, so the request is repeated
        // for each gesture.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) parent?.requestDisallowInterceptTouchEvent(true)
        return super.dispatchTouchEvent(ev)
    }
}
