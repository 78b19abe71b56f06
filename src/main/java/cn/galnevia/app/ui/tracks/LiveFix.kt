package cn.galnevia.app.ui.tracks

/** 一次定位:坐标 ([lat],[lon])、精度半径 [radiusM](米)与时间 [atMs](毫秒)。 */
internal data class LiveFix(val lat: Double, val lon: Double, val radiusM: Float, val atMs: Long)
