package cn.galnevia.app.data

/**
 * 分享 / 发布前隐去起终点:起点、终点各 [HIDE_RADIUS_M] 米内的点一律去掉(fail-closed:
 * 剪不干净就返回 null,绝不放出原轨迹)。中途再次进入圈内的一段也去掉,出圈处记为断点(gap)。
 */
object TrackTrim {
    /** 起终点隐藏半径(米)。 */
    const val HIDE_RADIUS_M = 400.0

    /** 点数少于此值不剪(剪不出可信的轨迹)。 */
    const val MIN_POINTS = 10

    /** 可分享的轨迹形状:剩下的点与段数。 */
    data class ShareShape(val points: List<TrackPoint>, val segments: Int)

    /** 剪掉起终点圈内的点;点太少或剪完不足两点时为 null。 */
    fun trim(points: List<TrackPoint>): List<TrackPoint>? {
        if (points.size < MIN_POINTS) return null
        val start = points.first()
        val end = points.last()
        val out = ArrayList<TrackPoint>(points.size)
        var cut = false
        for (p in points) {
            val hidden = TrackMath.haversine(p, start) <= HIDE_RADIUS_M || TrackMath.haversine(p, end) <= HIDE_RADIUS_M
            if (hidden) { cut = true; continue }
            // The first point after a removed stretch opens a new segment (the leading cut does not).
            out += if (cut && out.isNotEmpty() && !p.gap) p.copy(gap = true) else p
            cut = false
        }
        return out.takeIf { it.size >= 2 }
    }

    /** 分享卡用的形状;剪不出时为 null。 */
    fun shareShape(points: List<TrackPoint>): ShareShape? =
        trim(points)?.let { ShareShape(it, TrackMath.segmentCount(it)) }

    /** 只剪了两端、中间没有断开时,这张图就是整趟。 */
    fun shapeIsWholeRide(shape: ShareShape): Boolean = shape.segments == 1
}
