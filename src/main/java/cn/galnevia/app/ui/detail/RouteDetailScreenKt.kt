/*
 * Renders the route detail screen: a top bar, a body that switches among loading, error and loaded
 * states, and sheets, dialogs and overlays layered over it. Detail data flows from a cache-first
 * loading effect into the ui state. The top-bar actions and most sheets and dialogs read the
 * loaded detail from that state and stay hidden until one exists. Most UI flags are remembered per
 * routeId, so opening a different route resets them. The handlers at the bottom change flags
 * synchronously first, then launch network work in the screen's coroutine scope.
 */
package cn.galnevia.app.ui.detail

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import android.content.Context
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.ui.common.ErrorState
import cn.galnevia.app.ui.common.RouteReportFlow
import cn.galnevia.app.ui.common.UserReportDialog
import cn.galnevia.app.ui.discover.MarkOffroadConfirmDialog
import cn.galnevia.app.ui.nav.NaviLauncher
import cn.galnevia.app.ui.theme.AppColors

private const val LoginGuideAction =
    "\u4e00\u952e\u590d\u523b\u548c\u6253\u5361\u4f1a\u8bb0\u5165\u4f60\u7684\u8def\u7ebf\u4e0e\u8db3\u8ff9,\u767b\u5f55\u540e\u53ef\u8de8\u8bbe\u5907\u540c\u6b65\u3002"
private const val LoginGuideGovernance =
    "\u4e3e\u62a5\u548c\u62c9\u9ed1\u9700\u8981\u767b\u5f55\u540e\u63d0\u4ea4:\u4e00\u662f\u4fbf\u4e8e\u6211\u4eec\u6838\u5b9e\u5904\u7406,\u4e8c\u662f\u540c\u4e00\u4e2a\u4eba\u5bf9\u540c\u4e00\u5185\u5bb9\u53ea\u8ba1\u4e00\u6b21\u4e3e\u62a5,\u907f\u514d\u88ab\u6076\u610f\u5237\u91cf\u3002"
private const val LoginGuideOpinion =
    "\u8d5e\u3001\u8e29\u548c\u6536\u85cf\u90fd\u8bb0\u5728\u4f60\u7684\u8d26\u53f7\u4e0b \u2014\u2014 \u53e3\u7891\u4e00\u4eba\u4e00\u7968,\u6536\u85cf\u5939\u53ef\u8de8\u8bbe\u5907\u540c\u6b65\u3002\u767b\u5f55\u540e\u5373\u53ef\u8868\u6001\u3002"
private const val SEG_STACK_FONT_SCALE = 1.5f
private val SEG_META_STYLE = TextStyle(fontSize = 13.sp)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RouteDetailScreen(
    routeId: String,
    onBack: () -> Unit,
    onNeedLogin: () -> Unit = {},
    // Detail handed to the loading effect.
    seedDetail: RouteDetail? = null,
) {
    // Starts as Loading, and because it is keyed on routeId, a new route id discards the previous
    // route's state instead of showing it.
    val ui = remember(routeId) { mutableStateOf<DetailUi>(DetailUi.Loading) }
    val sheetOpen = remember(routeId) { mutableStateOf(false) }
    // Route poster share sheet (ShareSheetContent).
    val showShare = remember(routeId) { mutableStateOf(false) }
    // Three-dot overflow menu (route detail).
    val menuOpen = remember(routeId) { mutableStateOf(false) }
    // Drives the route report flow; both report menu items set this same flag.
    val reporting = remember(routeId) { mutableStateOf(false) }
    // Target of the user report dialog; null = closed.
    val reportTarget = remember(routeId) { mutableStateOf<String?>(null) }
    val confirmingOffroad = remember(routeId) { mutableStateOf(false) }
    // Set to true before the offroad request launches, and handed to SetOffroadSurface with the
    // route id.
    val markingOffroad = remember(routeId) { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the counter rises once when this screen enters composition and falls once
    // when it leaves, even if routeId changes in between; each composed detail screen adds one.
    DisposableEffect(Unit) {
        DetailChrome.open++
        onDispose { DetailChrome.open-- }
    }

    // Bumped by the error state's retry to reload the detail.
    val retryNonce = remember(routeId) { mutableIntStateOf(0) }

    // Reruns whenever routeId or the retry nonce changes, cancelling any run still in progress;
    // for example, a retry that moves the nonce from 0 to 1 repeats the whole load.
    LaunchedEffect(routeId, retryNonce.intValue) {
        val cacheKey = "${DetailCache.PREFIX}$routeId"
        // A stale entry is still returned, so cached content appears at once even when it is old.
        val cached = AppCache.readStale(cacheKey, RouteDetail.serializer())
        // With no cache entry, the seed detail is shown if one was passed; otherwise the spinner
        // shows while fetching.
        if (cached != null) {
            ui.value = DetailUi.Ok(cached)
            // A fresh entry ends the effect with no network call. A stale one stays on screen
            // while the fetch below refreshes it.
            if (AppCache.isFresh(cacheKey, DetailCache.MAX_AGE_MS)) return@LaunchedEffect
        } else ui.value = if (seedDetail != null) DetailUi.Ok(seedDetail) else DetailUi.Loading

        // A failure only replaces the screen when neither cache nor seed was shown; otherwise that
        // content stays and the error is dropped.
        when (val r = fetchRouteDetail(routeId)) {
            is ApiResult.Ok -> {
                ui.value = DetailUi.Ok(r.value)
                // Written only after a successful fetch, so reopening within MAX_AGE_MS hits the
                // early return above.
                AppCache.write(cacheKey, r.value, RouteDetail.serializer())
            }

            is ApiResult.Err ->
                if (cached == null && seedDetail == null) ui.value = DetailUi.Err(r.error)
        }
    }

    // Null while loading or in error, which hides the favorite, share and menu buttons and blocks
    // most sheets and dialogs.
    val okDetail = (ui.value as? DetailUi.Ok)?.detail

    // Favorite state, seeded from the detail payload.
    val favorited = remember(okDetail?.id) { mutableStateOf(okDetail?.favoritedByMe ?: false) }
    // Both favorite states are keyed on the detail id, so they reseed when the id goes from null
    // to loaded. A later refetch of the same id does not overwrite local toggles, even if its
    // count differs.
    val favoriteCount = remember(okDetail?.id) { mutableIntStateOf(okDetail?.favoriteCount ?: 0) }
    // True while a favorite request is in flight; it disables the star and makes repeat taps
    // return early.
    val favoriting = remember(routeId) { mutableStateOf(false) }
    // Shared with DetailBody and also passed to the favorite toggle as loginGuide, so both write
    // messages into one state.
    val toast = remember(routeId) { mutableStateOf<String?>(null) }

    // Navigation request raised from the detail body; cleared when the launcher is done.
    val runNav = remember(routeId) { mutableStateOf<RunRequest?>(null) }

    // Opened by the body's last callback; it draws a blank surface that has only a close button.
    val fullScreenOpen = remember(routeId) { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(AppColors.bg)) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                Text("路线详情", color = AppColors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                if (okDetail != null) {
                    val d = okDetail
                    // The stateDescription lets accessibility services read the current favorite
                    // count alongside the star's description.
                    IconButton(
                        onClick = { onFavoriteTapped(scope, favoriting, d, context, toast, favorited, favoriteCount) },
                        modifier = Modifier.semantics { stateDescription = favoriteCount.intValue.toString() },
                        enabled = !favoriting.value,
                    ) {
                        Icon(
                            if (favorited.value) Icons.Filled.Star else Icons.Outlined.Star,
                            contentDescription = "收藏",
                        )
                    }
                    IconButton(onClick = { showShare.value = true }) {
                        Icon(Icons.Filled.Share, contentDescription = "分享")
                    }
                    // Wrapping the button and menu in one Box anchors the dropdown to the
                    // three-dot button.
                    Box {
                        IconButton(onClick = { menuOpen.value = true }) {
                            Icon(Icons.Filled.MoreVert, contentDescription = "更多")
                        }
                        DropdownMenu(
                            expanded = menuOpen.value,
                            onDismissRequest = { menuOpen.value = false },
                        ) {
                            // Opens a confirmation dialog instead of sending the change right
                            // away.
                            DropdownMenuItem(
                                text = { Text("标记/取消非公开道路") },
                                onClick = {
                                    confirmingOffroad.value = true
                                    menuOpen.value = false
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("举报路线") },
                                onClick = {
                                    reporting.value = true
                                    menuOpen.value = false
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("举报路线缺失") },
                                onClick = {
                                    reporting.value = true
                                    menuOpen.value = false
                                },
                            )
                        }
                    }
                }
            }
            // The error state's retry bumps the nonce, which restarts the loading effect. The
            // loaded body gets a callback that stores a navigation request and another that opens
            // the full-screen overlay.
            when (val s = ui.value) {
                DetailUi.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = AppColors.brand)
                }

                is DetailUi.Err -> ErrorState(s.failure, true) { retryNonce.intValue++ }
                is DetailUi.Ok ->
                    DetailBody(
                        s.detail,
                        onNeedLogin,
                        toast,
                        { plan, onStarted -> runNav.value = RunRequest(plan, onStarted) },
                    ) { fullScreenOpen.value = true }
            }
        }
        // NaviLauncher stays composed only while a request is pending; its completion callback
        // clears the request, which removes it.
        runNav.value?.let { req ->
            NaviLauncher(req.plan, req.onStarted) { runNav.value = null }
        }
        // Drawn after the Column in the same Box, so it covers the screen. The BackHandler is
        // registered only while the overlay is open, so system back closes the overlay first.
        if (fullScreenOpen.value) {
            BackHandler { fullScreenOpen.value = false }
            Surface(Modifier.fillMaxSize(), color = AppColors.bg) {
                Box(Modifier.fillMaxSize()) {
                    IconButton(onClick = { fullScreenOpen.value = false }) {
                        Icon(Icons.Filled.Close, contentDescription = "关闭")
                    }
                }
            }
        }
    }

    // These sheets and dialogs sit outside the Box, and all but the user report dialog also
    // require a loaded detail.
    if (sheetOpen.value && okDetail != null) {
        ModalBottomSheet(
            onDismissRequest = { sheetOpen.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            Text(okDetail.id, Modifier.padding(16.dp), style = SEG_META_STYLE, color = AppColors.ink)
        }
    }
    // ShareSheetContent gets the detail and its own open flag, and its result is invoked with the
    // sheet's content scope as receiver.
    if (showShare.value && okDetail != null) {
        ModalBottomSheet(
            onDismissRequest = { showShare.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) { ShareSheetContent(okDetail, showShare)(this) }
    }
    // Confirming hands over ui, so the offroad result can replace the shown detail.
    if (confirmingOffroad.value && okDetail != null) {
        MarkOffroadConfirmDialog(
            { onMarkOffroadConfirmed(scope, confirmingOffroad, markingOffroad, routeId, context, ui) },
            { confirmingOffroad.value = false },
        )
    }
    reportTarget.value?.let { target ->
        UserReportDialog(target, scope, { reportTarget.value = null })
    }
    // The flow's category and free text go straight to onReportSubmitted along with the route id.
    if (reporting.value && okDetail != null) {
        RouteReportFlow({ reporting.value = false }) { category, text ->
            onReportSubmitted(scope, reporting, context, routeId, category, text)
        }
    }
}

/** 收藏键：请求进行中不重复发起。 */
private fun onFavoriteTapped(
    scope: CoroutineScope,
    favoriting: MutableState<Boolean>,
    d: RouteDetail,
    context: Context,
    loginGuide: MutableState<String?>,
    favorited: MutableState<Boolean>,
    favoriteCount: MutableIntState,
) {
    // This repeats the button's enabled check, catching a second tap that arrives before
    // recomposition disables the button.
    if (favoriting.value) return
    // Set synchronously before launching, so the guard holds from the moment the coroutine is
    // queued.
    favoriting.value = true
    // The toggle receives every state it changes, including favoriting, and gets the toast state
    // under the name loginGuide.
    scope.launch { toggleRouteFavorite(d, context, loginGuide, favorited, favoriteCount, favoriting) }
}

/** 确认标为非公开道路：关确认框，提交后按服务端结果更新详情。 */
private fun onMarkOffroadConfirmed(
    scope: CoroutineScope,
    confirming: MutableState<Boolean>,
    marking: MutableState<Boolean>,
    routeId: String,
    context: Context,
    ui: MutableState<DetailUi>,
) {
    // The dialog is closed and the marking flag raised before the request starts, so the UI
    // changes without waiting on the network.
    confirming.value = false
    marking.value = true
    // SetOffroadSurface's result is invoked with the launched coroutine's scope as receiver; ui is
    // passed so the server's answer can update the detail.
    scope.launch { SetOffroadSurface(routeId, marking, context, ui)(this) }
}

/** 举报路线提交：关掉举报流程，结果以 Toast 提示。 */
private fun onReportSubmitted(
    scope: CoroutineScope,
    reporting: MutableState<Boolean>,
    context: Context,
    routeId: String,
    category: String,
    text: String,
) {
    // The report flow closes first, so it does not wait on the network; the outcome is reported
    // only through the toast inside reportRouteToast.
    reporting.value = false
    scope.launch { reportRouteToast(context, routeId, category, text) }
}
