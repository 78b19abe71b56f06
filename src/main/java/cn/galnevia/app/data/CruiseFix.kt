package cn.galnevia.app.data

/** 一个位置 fix。 */
data class CruiseFix(
    val lat: Double,
    val lon: Double,
    val tMs: Long,
    val speedMS: Double,
    val accM: Double,
    val rxElapsedMs: Long,
)
