package cn.galnevia.app.data

/** 距离 vs 海拔 */
data class ElevSample(val dist: Double, val alt: Double)
