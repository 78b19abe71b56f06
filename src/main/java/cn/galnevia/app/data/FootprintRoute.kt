package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * 用户走过的一条足迹。
 *
 * [checkinAt] 是打卡时间串,原样保存。
 */
@Serializable
data class FootprintRoute(
    val routeId: String,
    val title: String,
    val regionName: String? = null,
    val provinceName: String? = null,
    val distanceM: Int,
    val durationS: Int,
    val checkinAt: String,
)
