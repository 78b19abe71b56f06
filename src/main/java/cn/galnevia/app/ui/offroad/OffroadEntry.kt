/*
 * Serializable record of one track point: kind, coordinates, optional track coordinates, alongM
 * and snapM distances, and an optional place name.
 */
package cn.galnevia.app.ui.offroad

import kotlinx.serialization.Serializable

@Serializable
data class OffroadEntry(
    val seq: Int,
    /** "start" = 轨迹起点 · "end" = 轨迹终点 · 其余 = 沿途入口 */
    val kind: String,
    val lat: Double,
    val lon: Double,
    val trkLat: Double? = null,
    val trkLon: Double? = null,
    val alongM: Int,
    val snapM: Int,
    val place: String? = null,
)
