package cn.galnevia.app.ui.createroute

/**
 * 路线生成地图上的一个图钉：类型 + 经纬度 + 序号。
 */
data class RouteGenPin(
    val kind: Kind,   // start / via / end
    val lat: Double,
    val lon: Double,
    val n: Int = 0,   // 序号,缺省 0
) {
    /**
     * Constants are lowercase, so their name() values are start, via and end.
     */
    enum class Kind { start, via, end }
}
