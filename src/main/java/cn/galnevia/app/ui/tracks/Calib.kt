package cn.galnevia.app.ui.tracks

/** zoom/mpd/lat 一并保存的快照。 */
internal data class Calib(val zoom: Float, val mpd: Double, val lat: Double)
