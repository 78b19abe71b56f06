/*
 * Holds replaceable camera start, finish and touch callbacks; each defaults to a no-op.
 */
package cn.galnevia.app.ui.tracks

import android.view.MotionEvent

/** 摄像机启动/结束/触摸事件回调，默认不做任何处理。 */
internal class CameraEvents {
    var onStart: (Int) -> Unit = {}
    var onFinish: (Boolean) -> Unit = {}
    var onTouch: (MotionEvent) -> Unit = {}
}
