package cn.galnevia.app.ui.nav

/** 经纬度点 */
internal data class P(val lon: Double, val lat: Double)
