/*
 * Shows the signed-in user's favorite routes, fetched by a local suspend loader that sets three
 * pieces of Compose state: the list, a loading flag and an error. The body shows one view chosen
 * in a fixed priority: spinner, login prompt, error with retry, empty art, or a lazy list of route
 * cards. Delisted routes get a warning line under their card.
 */
package cn.galnevia.app.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.galnevia.app.data.Api
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RouteSummary
import cn.galnevia.app.ui.common.ApiFailure
import cn.galnevia.app.ui.common.EmptyState
import cn.galnevia.app.ui.common.ErrorState
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.WtEmptyArt
import cn.galnevia.app.ui.common.apiFailure
import cn.galnevia.app.ui.common.wtMaxContentWidth
import cn.galnevia.app.ui.discover.DiscoverRouteCard
import cn.galnevia.app.ui.theme.AppColors

import kotlinx.coroutines.launch

// 我的收藏, loaded from the account on the server. When not logged in, a login prompt is shown instead.
@Composable
fun FavoritesScreen(onBack: () -> Unit, onRoute: (String) -> Unit, onLogin: () -> Unit) {
    var items by remember { mutableStateOf<List<RouteSummary>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<ApiFailure?>(null) }
    val scope = rememberCoroutineScope()
    // This is read again on every recomposition rather than held in state, so the effect below
    // reloads only when its value changes.
    val loggedIn = ProfileStore.isLoggedIn()

    // Without a login the loader only clears the spinner, so the body falls through to the login
    // prompt. Otherwise it clears the old error before fetching. The finally block clears loading
    // on both success and failure.
    suspend fun load() {
        if (!loggedIn) { loading = false; return }
        loading = true; error = null
        // On failure the previous list is kept, but the error branch is checked before the list,
        // so it is hidden.
        try { items = Api.service.myFavorites().items }
        catch (e: Throwable) { error = apiFailure(e, "加载收藏失败") }
        finally { loading = false }
    }
    LaunchedEffect(loggedIn) { load() }

    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        ScreenHeader("我的收藏", onBack = onBack)
        // The spinner comes first because loading starts true, so a logged-out user sees it for
        // the first frame until the effect runs.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = AppColors.brand) }
            !loggedIn -> EmptyState(
                WtEmptyArt.SEARCH, "登录后查看收藏", "收藏跟着账号走,换手机也在", "去登录", onClick = onLogin
            )
            // Retry runs load in the remembered scope, which is cancelled when the screen leaves
            // composition.
            error != null -> ErrorState(error!!, showNetworkSettings = true) { scope.launch { load() } }
            items.isEmpty() -> EmptyState(
                art = WtEmptyArt.TRACK,
                title = "还没有收藏路线", message = "在「发现」里点开想跑的路线,点书签收藏,攒着以后去跑",
            )
            else -> LazyColumn(
                modifier = Modifier.wtMaxContentWidth(640.dp), contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Rows are keyed by route id, and LazyColumn throws if one list holds the same id
                // twice.
                items(items, key = { it.id }) { r -> FavoriteRow(r, onClick = { onRoute(r.id) }) }
            }
        }
    }
}

/**
 * The tap is forwarded even for delisted routes; the warning only informs.
 */
@Composable
private fun FavoriteRow(r: RouteSummary, onClick: () -> Unit) {
    Column {
        DiscoverRouteCard(r, onClick = onClick)
        if (r.delisted) {
            // Delisted routes get a warning line under the card.
            Spacer(Modifier.size(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has no content description, so screen readers announce only the text
                // beside it.
                Icon(Icons.Filled.VisibilityOff, null, modifier = Modifier.size(13.dp), tint = AppColors.warn)
                Spacer(Modifier.size(4.dp))
                Text("该路线已下架,暂时看不了详情", color = AppColors.warn, fontSize = 11.sp)
            }
        }
    }
}
