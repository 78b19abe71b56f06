package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 候选路线的走廊点,分段规划时回传以定向出 legs。 */
@Serializable
data class NavCorridorPt(val lat: Double, val lon: Double)
