package cn.galnevia.app.ui.map

import cn.galnevia.app.ui.discover.DiscoverCardTag

/**
 * 首页轨迹卡渲染所需的展示字段。
 */
data class HomeCardModel(
    val id: String,
    val title: String,
    val metrics: String,
    val tags: List<DiscoverCardTag>,
    val replicate: String?,
    val thumb: String,
)
