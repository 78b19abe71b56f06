package cn.galnevia.app.ui.map

import cn.galnevia.app.data.Endpoints

/**
 * 首页单条推荐线的绘制模型(纯数据,无坐标投影)。
 */
data class HomeRouteDrawing(
    val id: String,
    /** 折线点序 */
    val path: List<Endpoints.Pt>,
    val isLoop: Boolean,
    val pois: List<HomeRoutesRule.PoiMark>,
    /** 起点密集度高亮 */
    val dense: Boolean,
)
