/*
 * Shows the discover list or one route's detail as a two-level stack, chosen by one nullable route
 * id: null shows the list, and any value shows that route's detail. Opening a route, pressing back
 * and an external auto-open all set or clear this id.
 */
package cn.galnevia.app.ui.discover

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import cn.galnevia.app.ui.common.WtBackHandler
import cn.galnevia.app.ui.common.WtStackTransition
import cn.galnevia.app.ui.detail.RouteDetailScreen

@Composable
fun DiscoverNav(
    onNeedLogin: () -> Unit = {},
    autoOpenRouteId: String? = null,
    onAutoOpenConsumed: () -> Unit = {},
) {
    // The id is saved across recreation, so an open detail stays open.
    var routeId by rememberSaveable { mutableStateOf<String?>(null) }
    // This state is held here, outside both transition branches, so the list keeps its scroll
    // position while a detail is shown.
    val listState = rememberLazyListState()
    // This runs again only when autoOpenRouteId changes. A null value does nothing; any other
    // value opens the detail, and then the caller is told to consume the id.
    LaunchedEffect(autoOpenRouteId) {
        val id = autoOpenRouteId ?: return@LaunchedEffect
        routeId = id
        onAutoOpenConsumed()
    }
    // 详情打开时按返回键=清掉本地 routeId=关详情回列表；详情外返回交给外层
    WtBackHandler(enabled = routeId != null, onBack = { routeId = null })
    // 列表<->详情 层级切换：按 routeId 的 null/非null 判深度（null=0，非null=1）
    WtStackTransition(
        state = routeId,
        index = if (routeId == null) 0 else 1,
    ) { currentId ->
        if (currentId == null) {
            DiscoverScreen(
                listState = listState,
                onOpenRoute = { id -> routeId = id },
            )
        } else {
            RouteDetailScreen(
                routeId = currentId,
                onBack = { routeId = null },
                onNeedLogin = onNeedLogin,
            )
        }
    }
}
