package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 足迹统计结果。 */
@Serializable
data class Footprint(
    val checkinCount: Int = 0,
    val routeCount: Int = 0,
    val favoriteCount: Int = 0,
    val provinceCount: Int = 0,
    val provinces: List<String> = emptyList(),
    val cityCount: Int = 0,
    val cities: List<String> = emptyList(),
    val routes: List<FootprintRoute> = emptyList(),
)
