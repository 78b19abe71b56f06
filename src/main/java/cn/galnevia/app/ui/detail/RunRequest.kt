package cn.galnevia.app.ui.detail

import cn.galnevia.app.navi.SegmentPlan

/** 携带要启动的 SegmentPlan 及启动后的回调。 */
internal data class RunRequest(val plan: SegmentPlan, val onStarted: () -> Unit)
