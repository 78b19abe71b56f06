/*
 * Holds the discover screen's UI state: the route list with its loading, error and paging flags,
 * plus the query that produced it. The getters expose query fields directly.
 */
package cn.galnevia.app.ui.discover

import cn.galnevia.app.data.Region
import cn.galnevia.app.data.RouteSummary
import cn.galnevia.app.ui.common.ApiFailure

data class DiscoverState(
    val loading: Boolean = false,            // 首屏/全量刷新中
    val firstPending: Boolean = false,       // 正在轮询首批结果
    val routes: List<RouteSummary> = emptyList(),
    val error: ApiFailure? = null,
    val query: DiscoverQuery = DiscoverQuery(),     // region + sort + filters
    // 分区展示(layered=true)；单节平铺(layered=false)
    val layered: Boolean = false,
    val total: Int = 0,
    val loadingMore: Boolean = false,        // 底部加载更多中
    val hasMore: Boolean = false,            // 是否还有下一页
    val loadMoreFailed: Boolean = false,     // 加载更多失败 → 显示重试，不提示「已加载全部」
    val listEpoch: Int = 0,                  // 每次全量刷新自增 → 列表强制回顶
) {
    val region: Region? get() = query.region
    val hasFilter: Boolean get() = query.hasFilter
    val hasNarrowingFilter: Boolean get() = query.filters.hasNarrowing
    /**
     * Whether more can be loaded depends on hasMore alone; the loading and failure flags are not
     * checked here.
     */
    val canLoadMore: Boolean get() = hasMore
}
