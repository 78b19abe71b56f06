package cn.galnevia.app.ui.discover

import cn.galnevia.app.data.RouteSummary

/** 一条「Tier 小节」—— 标题 + 该层级结果，供分区展示。平铺时为单节（title=null）。 */
data class DiscoverSection(val id: Int, val title: String?, val routes: List<RouteSummary>)
