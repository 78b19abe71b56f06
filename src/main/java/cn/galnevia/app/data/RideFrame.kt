package cn.galnevia.app.data

/**
 * 一帧骑行记录：时刻与速度。
 *
 * @param t        时刻。
 * @param speedMS  当前速度, m/s。
 */
data class RideFrame(
    val t: Long,
    val speedMS: Double,
)
