package cn.galnevia.app.ui.createroute

import cn.galnevia.app.data.AIPlanResponse

/**
 * 按地区模式下，返回的 routes 为空或缺失即视为空方案；非按地区模式恒为 false。
 */
fun isEmptyRegionPlan(byRegion: Boolean, resp: AIPlanResponse): Boolean =
    byRegion && resp.routes.isNullOrEmpty()
