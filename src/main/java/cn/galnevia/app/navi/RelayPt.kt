package cn.galnevia.app.navi

/**
 * 接力几何用的经纬度点(度).
 */
data class RelayPt(val lat: Double, val lon: Double)
