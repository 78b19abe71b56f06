package cn.galnevia.app.ui.map

/**
 * 首页地图相机的状态：中心、缩放、经纬跨度与视口尺寸。
 */
data class HomeCamera(
    val zoom: Double,
    val lat: Double,
    val lon: Double,
    val spanLat: Double,
    val spanLon: Double,
    val centerX: Float,
    val centerY: Float,
    val widthDp: Float,
    val heightDp: Float,
) {
    /** 以相机中心为心、按半跨度向四周展开的经纬框。 */
    val box: HomeRoutesRule.GeoBox
        get() = HomeRoutesRule.GeoBox(
            lat - spanLat / 2,
            lon - spanLon / 2,
            lat + spanLat / 2,
            lon + spanLon / 2,
        )
}
