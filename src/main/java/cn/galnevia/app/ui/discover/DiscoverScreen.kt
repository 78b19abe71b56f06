/*
 * Builds the discover tab as a Compose screen. It collects the `DiscoverViewModel` state and shows
 * it three ways: a centred spinner, an empty state, or a route list that fills the screen in
 * landscape or portrait. Plain `remember` flags decide which bottom sheets and dialogs are shown.
 * The region sheet and the filter sheet write back through the model. The governance sheet hands a
 * route or user to the report and block flows. The "nearest" sort is gated by a
 * location-permission path that moves between a rationale dialog, the system request and a
 * settings guide. The private pills and `GovRow` are stateless; each takes its text and a click
 * callback from `DiscoverScreen`.
 */
package cn.galnevia.app.ui.discover

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.galnevia.app.core.Repositories
import cn.galnevia.app.data.RouteSummary
import cn.galnevia.app.data.Sort
import cn.galnevia.app.ui.common.RouteReportFlow
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.UserReportDialog
import cn.galnevia.app.ui.common.WtEmptyState
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.common.adaptiveColumns
import cn.galnevia.app.ui.common.isLandscape
import cn.galnevia.app.ui.map.LOCATION_PERMISSIONS
import cn.galnevia.app.ui.map.LocPermPolicy
import cn.galnevia.app.ui.map.LocationRationaleDialog
import cn.galnevia.app.ui.map.hasLocationPermission
import cn.galnevia.app.ui.map.locPermAsked
import cn.galnevia.app.ui.map.markLocPermAsked
import cn.galnevia.app.ui.map.recordLocPermResult
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.launch

/**
 * Entry composable for the tab. `state` can be supplied by the caller, so the list position can
 * outlive this composable. `onPick` receives a route id, from a list card or from the search
 * sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiscoverScreen(
    model: DiscoverViewModel = viewModel(),
    state: LazyListState = rememberLazyListState(),
    onPick: (String) -> Unit = {},
) {
    // Every read of `s` below recomposes on new model state. Collection pauses while the lifecycle
    // is below STARTED.
    val s by model.state.collectAsStateWithLifecycle()
    var showSearch by remember { mutableStateOf(false) }
    var showCity by remember { mutableStateOf(false) }
    var showFilter by remember { mutableStateOf(false) }
    val filterSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A non-null value here is what shows the governance sheet. Setting it back to null hides the
    // sheet.
    var govRoute by remember { mutableStateOf<RouteSummary?>(null) }
    // When non-null, `RouteReportFlow` is shown for this route. It is set only from the governance
    // sheet, and only when a session existed.
    var reportRoute by remember { mutableStateOf<RouteSummary?>(null) }
    // When non-null, `UserReportDialog` is shown for this user id.
    var reportUserId by remember { mutableStateOf<String?>(null) }
    val citySheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val govSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // 进入发现页时预热定位；已有地区偏好时静默刷新列表。
    LaunchedEffect(Unit) { model.onStarted(ctx); if (model.state.value.regionCode.isNotBlank()) model.refresh() }
    // 每次回到前台（ON_RESUME）通知 ViewModel。
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner gets a fresh observer. `onDispose` removes the old one,
    // which stops a stale observer from calling `onResumed` again.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) model.onResumed(ctx)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // 列表代际 listEpoch 变化 → 滚回顶部，展示新内容。
    LaunchedEffect(s.listEpoch) {
        // This also runs on first composition. Any non-zero epoch present at that moment snaps the
        // list to the top. Only epoch 0 leaves the current scroll position alone.
        if (model.state.value.listEpoch != 0) state.scrollToItem(0)
    }

    // A separate effect from the one above. It runs once each time the screen enters composition.
    LaunchedEffect(Unit) { model.ensureFresh(ctx) }
    // 定位权限说明弹窗与「去设置」引导弹窗。
    var showLocRationale by remember { mutableStateOf(false) }
    // Set either by the permission result callback or by the filter sheet's nearest chip once
    // permission was asked before.
    var showSettingsGuide by remember { mutableStateOf(false) }
    // 系统授权结果：授权 → 按离你最近；被拒且系统不再弹窗 → 引导去设置；否则提示。
    val locLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { res ->
        val wasRequested = locPermAsked(ctx)
        markLocPermAsked(ctx)
        // Granting any one of the requested permissions counts as success, for example approximate
        // location only.
        val ok = res.values.any { it }
        // The returned flag is passed to the policy together with `wasRequested`. Only the policy
        // decides between the settings guide and the toast.
        val wasGranted = recordLocPermResult(ctx, ok)
        if (ok) model.pickNear()
        else if (LocPermPolicy.guideToSettingsAfterResult(wasRequested, wasGranted)) showSettingsGuide = true
        else Toast.makeText(ctx, "开启定位后可按离你最近排序", Toast.LENGTH_SHORT).show()
    }
    // Confirming the rationale is the only path here that opens the system permission prompt.
    if (showLocRationale) LocationRationaleDialog(
        onDismiss = { showLocRationale = false },
        onConfirm = { showLocRationale = false; locLauncher.launch(LOCATION_PERMISSIONS) },
    )
    // Reuses the rationale dialog with a different confirm label. Confirming opens this app's
    // system details page.
    if (showSettingsGuide) LocationRationaleDialog(
        onDismiss = { showSettingsGuide = false },
        onConfirm = {
            showSettingsGuide = false
            runCatching {
                // `NEW_TASK` allows starting from a non-Activity context. `runCatching` drops any
                // exception from `startActivity`, so the only visible effect is that the dialog
                // closes.
                ctx.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        },
        confirmText = "去设置",
    )
    // Keyed on the error value, so an unchanged error does not toast again on recomposition. A
    // null error shows nothing.
    LaunchedEffect(s.error) {
        // The checks are ordered: conflict, then captcha, then rate limit. Any other error falls
        // back to the model's own display message.
        s.error?.let { err ->
            val msg = when {
                err.isConflict -> "该路线刚被删除，已为你刷新列表。"
                err.isCaptcha -> "安全验证未通过，请重试。"
                err.isRateLimited -> "操作太频繁，歇一会再试。"
                else -> err.displayMessage
            }
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
        }
    }
    // Both values are read once per composition. `cols` only goes to the route list, while
    // `landscape` chooses the header layout and list spacing.
    val landscape = isLandscape()
    val cols = adaptiveColumns()
    // 搜索与筛选入口组件（页头、横屏控件行与列表头复用）。
    val searchAction = @Composable {
        IconButton(onClick = { showSearch = true }) {
            Icon(Icons.Filled.Search, contentDescription = "搜索热点", tint = AppColors.Ink)
        }
    }
    // `fillRegion` controls whether the region text takes the remaining width. Portrait passes
    // true; the landscape row scrolls horizontally, so it passes false.
    val pills = @Composable { mod: Modifier, fillRegion: Boolean ->
        Row(mod, verticalAlignment = Alignment.CenterVertically) {
            // A blank province shows the fallback label, highlighted in the brand colour, as a
            // prompt to choose a region.
            RegionPill(
                text = s.provinceName.ifBlank { "选择地区" },
                highlighted = s.provinceName.isBlank(),
                fillWidth = fillRegion,
                onClick = { showCity = true },
            )
            Spacer(Modifier.width(8.dp))
            // The badge counts non-empty filter groups, not selected values. For example,
            // difficulties {a, b}, no modes and landscapes {c} gives 1 + 0 + 1 = 2. Sort is not
            // counted.
            FilterPill(count = (if (s.difficulties.isEmpty()) 0 else 1) + (if (s.modes.isEmpty()) 0 else 1) + (if (s.landscapes.isEmpty()) 0 else 1), onClick = { showFilter = true })
        }
    }
    // The thin bar appears only while reloading a non-empty list. A first load with no routes uses
    // the centred spinner further down instead.
    val chipRow = @Composable { withSearch: Boolean ->
        Column {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                pills(Modifier.weight(1f), true)
                if (withSearch) searchAction()
            }
            if (s.loading && s.routes.isNotEmpty()) {
                LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp), color = AppColors.Brand, trackColor = AppColors.Line)
            }
        }
    }
    // Landscape keeps one fixed control row above the list. Portrait places the header above the
    // box only when the list is empty.
    Column(Modifier.fillMaxSize().background(AppColors.Bg)) {
        if (landscape) {
            // 横屏单行：左「发现」+ 可横滑的地区/筛选控件 + 右侧搜索，下方细进度条。
            Row(
                Modifier.fillMaxWidth().background(AppColors.Bg).heightIn(min = 48.dp).padding(start = 16.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("发现", color = AppColors.Ink, style = WtType.headline)
                Spacer(Modifier.width(12.dp))
                Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    pills(Modifier, false)
                }
                searchAction()
            }
            // The 2 dp spacer keeps the row height the same when the bar is absent. Without it the
            // list would jump as loading toggles.
            if (s.loading && s.routes.isNotEmpty()) {
                LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp), color = AppColors.Brand, trackColor = AppColors.Line)
            } else {
                Spacer(Modifier.fillMaxWidth().height(2.dp))
            }
        } else {
            // With routes present, the portrait header is emitted instead as the list's first item
            // (key "header") and scrolls away with it.
            if (s.routes.isEmpty()) {
                // 列表为空时页头放在列表外；有内容时页头随列表滚动。
                ScreenHeader("发现", Modifier, true, searchAction)
                chipRow(false)
            }
        }
        // Picking a result closes the sheet first and then forwards the id to `onPick`.
        if (showSearch) { val dismiss = { showSearch = false }; val pick = { id: String -> showSearch = false; onPick(id) }; RouteNoSearchSheet(dismiss, pick) }
        // 仅用户手势下拉时显示刷新转圈；加载结束后复位。
        var dragging by remember { mutableStateOf(false) }
        // Resets when loading ends. If `refresh` never sets `loading`, the flag stays true until
        // the next time loading finishes.
        LaunchedEffect(s.loading) { if (!s.loading) dragging = false }
        // False whenever the list is empty, because that case already shows the centred spinner.
        val refreshing = dragging && s.loading && s.routes.isNotEmpty()
        val onRefresh: () -> Unit = { dragging = true; model.refresh() }
        PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
            // Three exclusive states: empty and loading shows a spinner, empty and idle shows the
            // empty state, anything else shows the list.
            if (s.routes.isEmpty() && s.loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = AppColors.Brand, strokeWidth = 2.5.dp) }
            } else if (s.routes.isEmpty()) {
                // The empty-state action opens the same region sheet as the region pill.
                WtEmptyState(illustration = "paper_plane", title = "这个地区还没有热点", hint = "换个地区看看，或稍后再来", ctaText = "选其他地区", onCta = { showCity = true })
            } else {
                LazyColumn(
                    state = state,
                    modifier = Modifier.fillMaxSize().then(if (landscape) Modifier.padding(horizontal = 12.dp) else Modifier),
                    contentPadding = PaddingValues(bottom = 120.dp),
                    verticalArrangement = Arrangement.spacedBy(if (landscape) 20.dp else 12.dp),
                ) {
                    if (!landscape) item(key = "header") {
                        Column {
                            ScreenHeader("发现", Modifier, true, searchAction)
                            chipRow(false)
                        }
                    }
                    // Reporting a card does not act directly. It only opens the governance sheet
                    // for that route.
                    val reportCb = { r: RouteSummary -> govRoute = r }
                    routeListSlotColumns(
                        routes = s.routes,
                        columns = cols,
                        onReport = reportCb,
                        onPick = onPick,
                    )
                    // A footer spinner is appended while loading with routes already shown,
                    // alongside the top progress bar.
                    if (s.loading) item(key = "footer") {
                        Box(Modifier.fillMaxWidth().padding(vertical = 18.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = AppColors.Brand, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                        }
                    }
                }
            }
        }
    }
    // 治理入口：长按热点卡片 → 举报 / 屏蔽发布者，须登录。
    govRoute?.let { g ->
        ModalBottomSheet(onDismissRequest = { govRoute = null }, sheetState = govSheetState) {
            // Collected inside the sheet, so the login check for the two report rows uses the
            // session as of this composition.
            val my = Repositories.auth.session.collectAsStateWithLifecycle().value
            Column(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
                Text(g.name ?: "路线", color = AppColors.Sub, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Both branches clear `govRoute`, so the sheet always closes. The report flow
                // opens only when a session exists.
                GovRow(Icons.Filled.Flag, "举报不当内容", null, AppColors.Danger) {
                    if (my == null) {
                        Toast.makeText(ctx, "请先到「我的」登录", Toast.LENGTH_SHORT).show()
                    } else { reportRoute = g }
                    govRoute = null
                }
                // 屏蔽发布者：该用户的路线与评论不再显示。
                if (g.userId.isNotBlank()) GovRow(Icons.Filled.Block, "屏蔽 ${g.ownerNickname ?: "TA"}", "其路线与评论都不再显示", AppColors.Danger) {
                    govRoute = null
                    scope.launch {
                        // Re-reads the session when the coroutine runs rather than relying on
                        // `my`.
                        if (Repositories.auth.session.value == null) { Toast.makeText(ctx, "请先到「我的」登录", Toast.LENGTH_SHORT).show(); return@launch }
                        // The server call comes first. The local block list and the refresh happen
                        // only on success, so a failure leaves local state unchanged.
                        val r = Repositories.reports.blockUser(g.userId)
                        if (r.isSuccess) {
                            Repositories.blocks.addBlocked(g.userId)
                            Toast.makeText(ctx, "已屏蔽 ${g.ownerNickname ?: "TA"}", Toast.LENGTH_SHORT).show()
                            // Reloads the list after a successful block.
                            model.refresh()
                        } else Toast.makeText(ctx, r.exceptionOrNull()?.message ?: "屏蔽失败", Toast.LENGTH_SHORT).show()
                    }
                }
                if (g.userId.isNotBlank()) GovRow(Icons.Filled.Flag, "举报发布者", null, AppColors.Danger) {
                    govRoute = null
                    if (my == null) Toast.makeText(ctx, "请先到「我的」登录", Toast.LENGTH_SHORT).show()
                    else reportUserId = g.userId
                }
            }
        }
    }
    // Receives the screen's scope and a callback that clears `reportUserId` to dismiss it.
    reportUserId?.let { uid ->
        UserReportDialog(uid, scope, { reportUserId = null })
    }
    // 举报路线：选择原因后提交。
    reportRoute?.let { r ->
        RouteReportFlow(
            onDismiss = { reportRoute = null },
            onSubmit = { reason, detail ->
                reportRoute = null
                scope.launch {
                    // Builds a `Route` from only the summary's id and name, since that is all the
                    // report call is given here.
                    val target = cn.galnevia.app.data.Route(id = r.id, name = r.name)
                    val res = Repositories.reports.routeReport(target, reason, detail)
                    Toast.makeText(
                        ctx,
                        if (res.isSuccess) "已收到反馈，会尽快核对处理"
                        else res.exceptionOrNull()?.message ?: "反馈失败，请稍后再试",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            },
        )
    }
    // 地区选择面板：选定后收起面板。
    if (showCity) {
        // Selecting a code updates the model at once. The sheet animates closed, and `showCity` is
        // cleared only once that coroutine completes, so the sheet is not removed mid-animation.
        ModalBottomSheet(onDismissRequest = { showCity = false }, sheetState = citySheetState) {
            RegionPanel(
                selectedCode = s.regionCode,
                onSelect = { code ->
                    model.setRegion(code)
                    scope.launch { citySheetState.hide() }.invokeOnCompletion { showCity = false }
                },
            )
        }
    }
    if (showFilter) {
        // 先收起面板动画，完成后再移除。
        val closeFilter = { scope.launch { filterSheetState.hide() }.invokeOnCompletion { showFilter = false }; Unit }
        ModalBottomSheet(
            onDismissRequest = { showFilter = false },
            sheetState = filterSheetState,
            containerColor = AppColors.Card,
        ) {
            // 「按离你最近」需要定位权限：已授权直接切换，否则先说明用途或引导去系统设置。
            val pickNear: () -> Unit = {
                if (hasLocationPermission(ctx)) {
                    // Permission is already held, so the model switches sort without any dialog.
                    model.pickNear()
                } else if (locPermAsked(ctx)) {
                    // Permission was asked before and is not held, so the user is sent to system
                    // settings rather than prompted again.
                    showSettingsGuide = true
                } else {
                    showLocRationale = true
                }
            }
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 18.dp).padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("筛选", color = AppColors.Ink, style = WtType.headline, modifier = Modifier.weight(1f))
                    TextButton(onClick = closeFilter) { Text("完成", color = AppColors.Brand) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Selection follows `s.sort`. The nearest chip becomes selected only once the
                    // model has switched, which may happen after a permission grant.
                    FilterChip(selected = s.sort == Sort.HOT, onClick = { model.setSort(Sort.HOT) }, label = { Text("热门") })
                    FilterChip(selected = s.sort == Sort.NEAR, onClick = pickNear, label = { Text("按离你最近") })
                }
            }
        }
    }
}

/**
 * A region pill 36 dp high that `minimumInteractiveComponentSize` extends to the minimum touch
 * target. `modifier` is applied before that sizing.
 */
@Composable
private fun RegionPill(
    text: String,
    highlighted: Boolean,
    fillWidth: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // 36dp 高的胶囊，最小点按区由 minimumInteractiveComponentSize 保证，并向读屏说明当前地区。
    Row(
        modifier
            .minimumInteractiveComponentSize()
            .height(36.dp)
            .clip(CircleShape)
            .background(AppColors.Card)
            .clickable(onClick = onClick)
            .semantics { role = Role.Button; contentDescription = "选择地区,当前 $text" }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.LocationOn, null, Modifier.size(15.dp), tint = AppColors.Brand)
        Spacer(Modifier.size(4.dp))
        // With `fillWidth` the text takes the remaining width and ellipsizes, which keeps the
        // arrow at the end. Without it the pill wraps its content.
        Text(text, modifier = if (fillWidth) Modifier.weight(1f) else Modifier, color = if (highlighted) AppColors.Brand else AppColors.Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.size(2.dp))
        Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.size(16.dp), tint = AppColors.Sub)
    }
}

@Composable
private fun FilterPill(count: Int, onClick: () -> Unit) {
    // Any positive count turns on the tint, border and numeric label. For example, count 2 gives
    // "筛选 · 2", and count 0 gives the plain label.
    val active = count > 0
    // 有生效的筛选条件时高亮并显示条数；读屏朗读同一文案。
    val label = if (active) "筛选 · $count" else "筛选"
    Row(
        Modifier
            .minimumInteractiveComponentSize()
            .height(36.dp)
            .clip(CircleShape)
            .background(if (active) AppColors.Brand.copy(alpha = 0.1f) else AppColors.Card)
            .then(if (active) Modifier.border(1.5.dp, AppColors.Brand, CircleShape) else Modifier)
            .clickable(onClick = onClick)
            .semantics { role = Role.Button; contentDescription = label }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Tune, null, Modifier.size(15.dp), tint = if (active) AppColors.Brand else AppColors.Ink)
        Spacer(Modifier.size(5.dp))
        // `softWrap = false` keeps the label on one line even when the row is narrow.
        Text(
            label,
            color = if (active) AppColors.Brand else AppColors.Ink,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            softWrap = false, maxLines = 1,
        )
    }
}

@Composable
private fun GovRow(icon: ImageVector, label: String, sub: String?, color: Color, onClick: () -> Unit) {
    // The whole row is the click target, and each caller's `onClick` closes the governance sheet.
    // A null `sub` omits the second line.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(20.dp), tint = color)
        Spacer(Modifier.size(12.dp))
        Column {
            Text(label, color = color, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            if (sub != null) Text(sub, color = AppColors.Sub, fontSize = 12.sp)
        }
    }
}
