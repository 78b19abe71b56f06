package cn.galnevia.app.ui.offroad

/** 单个轨迹点。 */
data class GpxPoint(
    val lat: Double,
    val lon: Double,
    val ele: Double? = null,
    val timeMs: Long? = null,
)
