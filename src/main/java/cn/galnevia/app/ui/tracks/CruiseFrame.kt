package cn.galnevia.app.ui.tracks

/** 巡航数字帧（速度/里程/海拔/爬升/ride）。 */
private data class CruiseFrame(val speed: Int, val distM: Int, val alt: Double, val ascent: Int, val ride: Int)
