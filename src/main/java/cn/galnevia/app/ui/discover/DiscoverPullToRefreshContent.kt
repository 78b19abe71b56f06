/*
 * Renders the body of the discover page's pull-to-refresh box from one DiscoverState snapshot,
 * choosing between a centered spinner, an error view, two empty views and the route list. The
 * spinner, error and empty branches apply only while routes is empty, so a later loading flag or
 * error never hides routes already shown. The list groups routes with DiscoverSections.build, lays
 * each section out in grid rows of `columns` cells, then appends a plan prompt, a load-more item
 * and a footer. In portrait the title and a sticky chip header sit inside the list as well.
 */
package cn.galnevia.app.ui.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.galnevia.app.data.RouteSummary
import cn.galnevia.app.ui.common.EmptyState
import cn.galnevia.app.ui.common.ErrorState
import cn.galnevia.app.ui.common.WtEmptyArt
import cn.galnevia.app.ui.common.wtGridItems
import cn.galnevia.app.ui.common.wtMaxContentWidth
import cn.galnevia.app.ui.createroute.CreateHandoff
import cn.galnevia.app.ui.createroute.PlanCopy
import cn.galnevia.app.ui.theme.AppColors

/**
 * 中文：发现页刷新手势容器的内容体构建器。
 */
@Composable
internal fun BoxScope.DiscoverPullToRefreshContent(
    model: DiscoverViewModel,
    state: State<DiscoverState>,
    listState: LazyListState,
    landscape: Boolean,
    columns: Int,
    onRoute: (String) -> Unit,
    showRegionSheet: MutableState<Boolean>,
    searchAction: @Composable () -> Unit,
    chipRow: @Composable (Boolean) -> Unit,
    govTarget: MutableState<RouteSummary?>,
) {
    val discoverState by state
    // Loading is checked before error, so a reload with no routes shows the spinner even if an
    // error is still set.
    if (discoverState.loading && discoverState.routes.isEmpty()) {
        CircularProgressIndicator(Modifier.align(Alignment.Center), color = AppColors.brand)
    } else if (discoverState.error != null && discoverState.routes.isEmpty()) {
        // The retry action calls model.load().
        ErrorState(discoverState.error!!, true) { model.load() }
    } else if (discoverState.routes.isEmpty() && discoverState.hasNarrowingFilter) {
        // Checked before the plain empty case: with narrowing filters set, this view offers a
        // reset and a plan action that passes the current region to CreateHandoff.
        EmptyState(
            WtEmptyArt.SEARCH,
            "没有符合条件的路线",
            "换个地区或放宽筛选试试",
            "重置筛选,重新选",
            { model.reset() },
            PlanCopy.planButton(discoverState.region),
            { CreateHandoff.request(discoverState.region) },
        )
    } else if (discoverState.routes.isEmpty()) {
        // Same plan action, but the other action opens the region sheet instead of resetting
        // filters.
        EmptyState(
            WtEmptyArt.TRACK,
            "这里还没有路线",
            "换个地区看看;骑完一趟后在行程里发布,它就会出现在这里",
            PlanCopy.planButton(discoverState.region),
            { CreateHandoff.request(discoverState.region) },
            "换个地区",
            { showRegionSheet.value = true },
        )
    } else {
        // Sections are rebuilt only when routes, layered or query.local change; other state
        // updates reuse the cached result.
        val sections = remember(discoverState.routes, discoverState.layered, discoverState.query.local) {
            DiscoverSections.build(
                discoverState.routes,
                discoverState.query.local,
                discoverState.layered,
            )
        }
        // derivedStateOf makes readers recompose only when this boolean flips, not on every scroll
        // step; in portrait it turns true once the title item at index 0 scrolls off.
        val scrolledPastTop by remember(listState) { derivedStateOf { listState.firstVisibleItemIndex >= 1 } }
        // 中文：竖屏时网格行与分区单元自带水平 16dp、底部 10dp 留白。
        val gridPadding = if (landscape) null else PaddingValues(start = 16.dp, end = 16.dp, bottom = 10.dp)
        val itemModifier = if (landscape) {
            Modifier
        } else {
            // Gives single-item rows the same side and bottom space as grid rows, so they line up
            // with grid cells.
            Modifier.padding(horizontal = 16.dp).padding(bottom = 10.dp)
        }
        LazyColumn(
            modifier = if (landscape && columns == 1) {
                // Landscape with one column keeps the list full height but caps its width at
                // 640dp.
                Modifier.fillMaxHeight().wtMaxContentWidth(640.dp)
            } else {
                Modifier.fillMaxSize()
            },
            state = listState,
            contentPadding = if (landscape) PaddingValues(12.dp) else PaddingValues(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(if (landscape) 10.dp else 0.dp),
        ) {
            // 中文：仅竖屏在列表内放置标题、吸顶筛选条及其间隔。
            if (!landscape) {
                item(key = "discover-title") { discoverTitleItem(searchAction) }
                stickyHeader(key = "discover-chips") { discoverChipsHeader(chipRow, scrolledPastTop) }
                item(key = "discover-chips-gap") { discoverChipsGap() }
            }
            sections.forEach { section ->
                val sectionTitle = section.title
                if (sectionTitle != null) {
                    // Only titled sections get a header, keyed by section id; untitled ones go
                    // straight into grid rows.
                    item(key = "tier-${section.id}") { sectionTitleItem(itemModifier, section, sectionTitle) }
                }
                wtGridItems(section.routes, columns, key = { it.id }, gridPadding) { route ->
                    routeGridCell(route, onRoute, govTarget)
                }
            }
            val routeCount = discoverState.routes.size
            // For example, with 2 routes, no further page and no failed load, a plan prompt
            // follows the list; 3 or more routes skip it.
            if (routeCount in 1..2 && !discoverState.canLoadMore && !discoverState.loadMoreFailed) {
                item(key = "plan-few") { planFewItem(itemModifier, discoverState) }
            }
            if (discoverState.canLoadMore || discoverState.loadMoreFailed) {
                // Shown both while more pages exist and after a failed load, so the item stays in
                // the list once loading fails.
                item(key = "load-more") { DiscoverLoadingItem(state, model) }
            }
            // The footer is always the last item.
            item(key = "map-notice") { DiscoverFooterItem(itemModifier) }
        }
    }
}
