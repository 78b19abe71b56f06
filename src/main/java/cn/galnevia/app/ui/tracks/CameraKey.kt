package cn.galnevia.app.ui.tracks

/** 由缩放级别与中心经纬度组成的相机键。 */
internal data class CameraKey(val zoom: Float, val lat: Double, val lon: Double)
