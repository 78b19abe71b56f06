package cn.galnevia.app.ui.tracks

/** 摘要用的距离（m）/ 时长（s）。 */
data class NavSummaryTotals(val distanceM: Int, val durationS: Int)
