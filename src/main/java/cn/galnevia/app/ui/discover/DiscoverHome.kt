/*
 * Builds the Discover tab from DiscoverViewModel state, collected with lifecycle awareness and
 * handed down as a State so child content reads the latest value. On entry it loads once per view
 * model, turns nearHints into toasts, scrolls to the top whenever listEpoch changes, and calls
 * vm.onResumed on each resume. Local MutableState flags (sheets, dialogs, govTarget, reportTarget,
 * reportingUser) decide which overlay is drawn after the main column, so one overlay can open the
 * next by setting its flag. Sorting by nearest needs location: the rationale dialog launches the
 * system prompt, and its result either calls vm.pickNear, opens the settings guide or shows a
 * toast.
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
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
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
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.galnevia.app.data.RouteSummary
import cn.galnevia.app.ui.common.RouteReportFlow
import cn.galnevia.app.ui.common.ScreenHeader
import cn.galnevia.app.ui.common.UserReportDialog
import cn.galnevia.app.ui.common.WtType
import cn.galnevia.app.ui.common.adaptiveColumns
import cn.galnevia.app.ui.common.isLandscape
import cn.galnevia.app.ui.createroute.CreateHandoff
import cn.galnevia.app.ui.createroute.PlanCopy
import cn.galnevia.app.ui.map.LOCATION_PERMISSIONS
import cn.galnevia.app.ui.map.LocPermPolicy
import cn.galnevia.app.ui.map.LocationRationaleDialog
import cn.galnevia.app.ui.map.locPermAsked
import cn.galnevia.app.ui.map.markLocPermAsked
import cn.galnevia.app.ui.map.recordLocPermResult
import cn.galnevia.app.ui.theme.AppColors
import kotlinx.coroutines.launch

/**
 * 「发现」页：标题 + 地区 / 筛选胶囊（吸顶）+ 分区路线列表，下拉刷新、滚到底加载更多；
 * 长按卡片出治理表（举报 / 拉黑），标题旁按路线号查找。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiscoverScreen(
    listState: LazyListState = rememberLazyListState(),
    onOpenRoute: (String) -> Unit = {},
    vm: DiscoverViewModel = viewModel(),
) {
    // ctx serves toasts, the permission bookkeeping preferences and starting the app settings
    // page.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // State objects rather than values are passed to the helpers, so they read the current
    // DiscoverState when they run.
    val state = vm.state.collectAsStateWithLifecycle()
    val landscape = isLandscape()
    val columns = adaptiveColumns()
    // Each flag drives one overlay below. They use plain remember, so an open sheet is not kept
    // across a configuration change.
    val showRegionSheet = remember { mutableStateOf(false) }
    val showFilterSheet = remember { mutableStateOf(false) }
    val showRouteNoSearch = remember { mutableStateOf(false) }
    val showLocRationale = remember { mutableStateOf(false) }
    val showLocSettings = remember { mutableStateOf(false) }
    // A non-null govTarget opens the long-press sheet for that route; reportTarget and
    // reportingUser open the follow-up report flows for a route or a user.
    val govTarget = remember { mutableStateOf<RouteSummary?>(null) }
    val reportTarget = remember { mutableStateOf<RouteSummary?>(null) }
    val reportingUser = remember { mutableStateOf<String?>(null) }

    // Keyed on vm, so the load runs once per view model instance and not on every recomposition.
    LaunchedEffect(vm) { loadDiscoverAction(vm, ctx) }
    LaunchedEffect(vm) { vm.nearHints.collect(ToastCollector(ctx)) }
    // Also runs on first composition; after that, each new listEpoch value runs scrollToTopAction
    // once.
    LaunchedEffect(state.value.listEpoch) { scrollToTopAction(vm, listState) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Runs on every ON_RESUME, not only the first one.
        val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) vm.onResumed(ctx) }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed when the lifecycle owner changes or the screen leaves
        // composition, so it never outlives this screen.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The search key only sets showRouteNoSearch; the sheet itself is drawn after the main column.
    val searchAction = @Composable { DiscoverSearchActionContent(showRouteNoSearch) }
    // withSearch adds the route-number search key at the end of the pill row; it is false when the
    // page header already carries that key.
    val chipRow = @Composable { withSearch: Boolean ->
        Column {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DiscoverPillsContent(ctx, vm, state, showRegionSheet, showFilterSheet, Modifier.weight(1f), true)
                if (withSearch) searchAction()
            }
            // The thin bar appears only when a reload runs over routes already shown; with an
            // empty list it is not drawn here.
            if (state.value.loading && state.value.routes.isNotEmpty()) {
                LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp), color = AppColors.brand, trackColor = AppColors.line)
            }
        }
    }
    Column(Modifier.fillMaxSize().background(AppColors.bg)) {
        // Landscape is checked first, so in landscape the header stays outside the list whether or
        // not routes exist.
        if (landscape) {
            // 横屏单行：左「发现」+ 可横滑的地区 / 筛选胶囊 + 右侧查找。
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(start = 16.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("发现", color = AppColors.ink, style = WtType.headline)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the pills the width between the title and the search key, and
                // horizontalScroll lets them slide when that width is too small.
                Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    DiscoverPillsContent(ctx, vm, state, showRegionSheet, showFilterSheet, Modifier, false)
                }
                // The landscape search key opens the same route-number sheet as the portrait one.
                IconButton(onClick = { showRouteNoSearch.value = true }, content = DiscoverScreenLambdas.routeNoSearchIcon)
            }
        } else if (state.value.routes.isEmpty()) {
            // 列表为空时页头放在列表外;有内容时页头随列表滚动。
            ScreenHeader("发现", Modifier, true, searchAction)
            // false because the ScreenHeader above already shows the search key.
            chipRow(false)
        }
        // Only a pull started by the user shows the pull spinner.
        var pulled by remember { mutableStateOf(false) }
        // Clearing pulled whenever loading ends means a later load not started by a pull (for
        // example after a region change) shows no spinner. Trace: pull sets pulled to true and
        // loading becomes true, so the spinner shows; loading then turns false and pulled resets.
        LaunchedEffect(state.value.loading) { if (!state.value.loading) pulled = false }
        // The spinner needs all three: a user pull, an ongoing load and a non-empty list.
        PullToRefreshBox(
            isRefreshing = pulled && state.value.loading && state.value.routes.isNotEmpty(),
            onRefresh = { pulled = true; vm.refresh() },
            modifier = Modifier.fillMaxSize(),
        ) {
            // The list content receives the same flags and chipRow, so its items can open the
            // region sheet or set govTarget.
            DiscoverPullToRefreshContent(vm, state, listState, landscape, columns, onOpenRoute, showRegionSheet,
                searchAction, chipRow, govTarget)
        }
    }

    if (showRouteNoSearch.value) {
        // Choosing an id first closes the sheet and then opens that route.
        RouteNoSearchSheet({ showRouteNoSearch.value = false }) { id -> showRouteNoSearch.value = false; onOpenRoute(id) }
    }
    // Dismissing the sheet clears govTarget, which removes it from composition.
    govTarget.value?.let { g ->
        ModalBottomSheet(onDismissRequest = { govTarget.value = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
            // remember(g) builds the content lambda once per target route and invokes it at once;
            // a different route builds a new one.
            remember(g) { DiscoverBottomSheetContent(g, ctx, scope, vm, govTarget, reportTarget, reportingUser) }()
        }
    }
    // Closing the dialog clears reportingUser, which removes it.
    reportingUser.value?.let { uid -> UserReportDialog(uid, scope, { reportingUser.value = null }) }
    reportTarget.value?.let { r ->
        RouteReportFlow({ reportTarget.value = null }) { reason, detail ->
            reportTarget.value = null
            scope.launch { reportRouteAction(ctx, r, reason, detail) }
        }
    }
    if (showRegionSheet.value) {
        // The sheet state is created inside the if, so each opening starts from a fresh state.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(onDismissRequest = { showRegionSheet.value = false }, sheetState = sheetState) {
            RegionSheetContent(vm, scope, sheetState, state, showRegionSheet)
        }
    }
    if (showFilterSheet.value) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // Hides the sheet with its animation and clears the flag only when that hide completes.
        // The trailing Unit makes the lambda return Unit instead of the handle that
        // invokeOnCompletion returns.
        val closeFilter = { scope.launch { sheetState.hide() }.invokeOnCompletion { showFilterSheet.value = false }; Unit }
        ModalBottomSheet(onDismissRequest = { showFilterSheet.value = false }, sheetState = sheetState,
            containerColor = AppColors.card) {
            // FilterSheetContent gets the two location flags, so it can open the rationale or
            // settings dialog drawn below.
            FilterSheetContent(vm, closeFilter, ctx, state, showLocRationale, showLocSettings)
        }
    }
    // 「离你最近」需要定位：授权后直接按距离排；被永久拒绝时引导去设置。
    val locLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        val asked = locPermAsked(ctx)
        markLocPermAsked(ctx)
        // Granting either fine or coarse location counts as success.
        val ok = res.values.any { it }
        // Stores the blocked flag and returns it; the policy then uses it together with asked.
        val blocked = recordLocPermResult(ctx, ok)
        // Only a grant sorts by nearest. A refusal goes to the settings guide when the policy says
        // so, otherwise to the short toast.
        if (ok) vm.pickNear()
        else if (LocPermPolicy.guideToSettingsAfterResult(asked, blocked)) showLocSettings.value = true
        else Toast.makeText(ctx, "开启定位后可按离你最近排序", Toast.LENGTH_SHORT).show()
    }
    // Confirming closes the dialog and asks for both location permissions at once.
    if (showLocRationale.value) LocationRationaleDialog(
        onDismiss = { showLocRationale.value = false },
        onConfirm = { showLocRationale.value = false; locLauncher.launch(LOCATION_PERMISSIONS) },
    )
    // The settings guide reuses the rationale dialog, with a different confirm label.
    if (showLocSettings.value) LocationRationaleDialog(
        onDismiss = { showLocSettings.value = false },
        onConfirm = {
            showLocSettings.value = false
            runCatching {
                // The new-task flag lets the start work from a non-Activity context; runCatching
                // keeps a failed start from crashing the screen.
                ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", ctx.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        },
        confirmText = "去设置",
    )
}

// ── 列表项（DiscoverPullToRefreshContent 里的各个 item） ──

/** 竖屏列表顶：页头「发现」+ 查找键。 */
@Composable
internal fun LazyItemScope.discoverTitleItem(searchAction: @Composable () -> Unit) {
    ScreenHeader("发现", Modifier, true, searchAction)
}

/** 吸顶的地区 / 筛选行；标题滚出屏幕后查找键跟到这一行。 */
@Composable
internal fun LazyItemScope.discoverChipsHeader(chipRow: @Composable (Boolean) -> Unit, scrolledPastTop: Boolean) {
    // The shadow appears only once the list has scrolled past its top, that is when this row is
    // stuck to the top.
    Surface(color = AppColors.bg, shadowElevation = if (scrolledPastTop) 2.dp else 0.dp) {
        Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) { chipRow(scrolledPastTop) }
    }
}

/**
 * Fixed 6dp gap item placed after the chip row.
 */
@Composable
internal fun LazyItemScope.discoverChipsGap() {
    Spacer(Modifier.height(6.dp))
}

/** 分区标题（按手册 tier）。 */
@Composable
internal fun LazyItemScope.sectionTitleItem(modifier: Modifier, section: DiscoverSection, title: String) {
    // The first section (id 0) sits directly under the chips; later sections get 8dp of top
    // padding.
    Text(title, modifier.padding(top = if (section.id == 0) 0.dp else 8.dp), color = AppColors.ink,
        fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

/** 一张路线卡：点开详情，长按出治理表。 */
@Composable
internal fun routeGridCell(
    route: RouteSummary,
    onRoute: (String) -> Unit,
    govTarget: androidx.compose.runtime.MutableState<RouteSummary?>,
) {
    // A tap opens the route by id; a long press stores the whole summary in govTarget, which opens
    // the sheet.
    DiscoverRouteCard(route, onClick = { onRoute(route.id) }, onLongClick = { govTarget.value = route })
}

/** 结果只有一两条：提示去造路。 */
@Composable
internal fun LazyItemScope.planFewItem(modifier: Modifier, s: DiscoverState) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("这里的路线还不多", Modifier.weight(1f), color = AppColors.sub, fontSize = 13.sp)
        // Hands the current region to CreateHandoff; the button label is built from that same
        // region.
        TextButton(onClick = { CreateHandoff.request(s.region) }) {
            Text(PlanCopy.planButton(s.region), color = AppColors.brand, fontSize = 13.sp)
        }
    }
}

// ── 胶囊与治理行（与旧版 DiscoverScreen.kt 同款） ──

/**
 * Region selector pill. highlighted marks that no region is chosen yet, and fillWidth lets the
 * label absorb the spare width.
 */
@Composable
internal fun RegionPill(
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
            .background(AppColors.card)
            .clickable(onClick = onClick)
            .semantics { role = Role.Button; contentDescription = "选择地区,当前 $text" }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both icons pass null descriptions, since the row's semantics already gives the label.
        Icon(Icons.Filled.LocationOn, null, Modifier.size(15.dp), tint = AppColors.brand)
        Spacer(Modifier.size(4.dp))
        // weight(1f) only when fillWidth, so the ellipsis cuts the region name and not the arrow;
        // highlighted switches the text to the brand colour.
        Text(text, modifier = if (fillWidth) Modifier.weight(1f) else Modifier, color = if (highlighted) AppColors.brand else AppColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.size(2.dp))
        Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.size(16.dp), tint = AppColors.sub)
    }
}

/**
 * Filter entry pill; count is the number of active filter conditions. For example, count 2 gives
 * the label 筛选 · 2 with a tinted background and brand border, while count 0 gives the plain
 * card-coloured pill.
 */
@Composable
internal fun FilterPill(count: Int, onClick: () -> Unit) {
    // Any count of 0 or below is drawn as inactive.
    val active = count > 0
    // 有生效的筛选条件时高亮并显示条数；读屏朗读同一文案。
    val label = if (active) "筛选 · $count" else "筛选"
    Row(
        Modifier
            .minimumInteractiveComponentSize()
            .height(36.dp)
            .clip(CircleShape)
            .background(if (active) AppColors.brand.copy(alpha = 0.1f) else AppColors.card)
            .then(if (active) Modifier.border(1.5.dp, AppColors.brand, CircleShape) else Modifier)
            .clickable(onClick = onClick)
            .semantics { role = Role.Button; contentDescription = label }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Tune, null, Modifier.size(15.dp), tint = if (active) AppColors.brand else AppColors.ink)
        Spacer(Modifier.size(5.dp))
        Text(
            label,
            color = if (active) AppColors.brand else AppColors.ink,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            softWrap = false, maxLines = 1,
        )
    }
}

/**
 * One row of the action sheet; sub is an optional second line under the label.
 */
@Composable
internal fun GovRow(icon: ImageVector, label: String, sub: String?, color: Color, onClick: () -> Unit) {
    // padding comes after clickable, so the touch target and ripple cover the padded area.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(20.dp), tint = color)
        Spacer(Modifier.size(12.dp))
        Column {
            Text(label, color = color, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            // The second line is drawn only when sub is non-null; an empty string still draws an
            // empty line.
            if (sub != null) Text(sub, color = AppColors.sub, fontSize = 12.sp)
        }
    }
}
