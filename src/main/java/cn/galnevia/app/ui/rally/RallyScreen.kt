/*
 * Builds the rally detail and gathering page. RallyScreen turns one-shot flags on RallyViewModel
 * into effects (login, resume, navigation), shows sheets and confirm dialogs, and hands shared
 * mutable state to RallyMapPageContent. PageMap, PageHeader, PagePanel, FloatingKeys and
 * SharingChip each read the view model plus the optional RidePageContext. The panel picks its
 * content first by RallyUiState and then by RidePageStage. The map camera helpers keep file-level
 * state, the last follow fingerprint and a weak reference to its map view, so refits happen only
 * when the visible team changes. The remaining composables are blocks used inside the panel and
 * header.
 */
package cn.galnevia.app.ui.rally

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RallyMember
import cn.galnevia.app.data.RallyPrefill
import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.data.RideInvite
import cn.galnevia.app.ui.rides.RideCommentsContent
import cn.galnevia.app.rally.intercom.IntercomProvider
import cn.galnevia.app.ui.common.ErrorState
import cn.galnevia.app.ui.common.ReportReasonDialog
import cn.galnevia.app.ui.common.WildPrimaryButton
import cn.galnevia.app.ui.common.WildSecondaryButton
import cn.galnevia.app.ui.common.apiErrMsg
import cn.galnevia.app.ui.map.EmbeddedMapHost
import cn.galnevia.app.ui.nav.NaviLauncher
import cn.galnevia.app.ui.theme.AppColors
import cn.galnevia.app.ui.tracks.MapScaleState
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.lang.ref.WeakReference

/**
 * 约伴详情 + 集结页:地图、页头(菜单)、底部面板(报名 / 集结 / 骑行 / 结束),右侧浮动键(求助、对讲)。
 * [rideContext] 带着约伴本身与它的动作;没有约伴时只显示集结。
 */
@Composable
fun RallyScreen(
    rallyId: String,
    rallyTitle: String = "",
    prefill: RallyPrefill = RallyPrefill(),
    onBack: () -> Unit,
    onNeedLogin: () -> Unit,
    onOpenOther: (String, String, RallyPrefill) -> Unit = { _, _, _ -> },
    onRidingModeChanged: (Boolean) -> Unit = {},
    rideContext: RidePageContext = RidePageContext(),
) {
    val ctx = LocalContext.current
    val vm = viewModel(rallyId, prefill)
    RallyLifecycleBridge(vm)
    val needLogin by rememberUpdatedState(onNeedLogin)
    // The flag is cleared before the callback, so each request fires once. rememberUpdatedState
    // makes the effect call the latest onNeedLogin even though it is keyed only on the flag.
    LaunchedEffect(vm.needLoginRequest) { if (vm.needLoginRequest) { vm.needLoginRequest = false; needLogin() } }
    // This uses the same one-shot pattern. Clearing the flag restarts the effect, but that run
    // sees false and does nothing.
    LaunchedEffect(vm.resumeRequest) { if (vm.resumeRequest) { vm.resumeRequest = false; vm.resumeSharing(ctx) } }
    // The parent is told about every change of riding mode, including the first value when the
    // page composes.
    LaunchedEffect(vm.ridingMode) { onRidingModeChanged(vm.ridingMode) }
    // Keyed on vm, so the handle built by RidingModeReset is disposed and rebuilt only when the
    // view model instance changes.
    DisposableEffect(vm) { RidingModeReset(vm, onRidingModeChanged) }
    // A navigation intent is turned into a plan (one fix, then the segments), then handed to the
    // launcher.
    LaunchedEffect(vm.navIntent) { if (vm.navIntent != null) vm.buildNavPlan(ctx) }
    // While a plan exists the launcher stays composed. Its callback clears the plan, which removes
    // the launcher again.
    vm.navPlan?.let { plan -> NaviLauncher(plan) { vm.clearNavPlan() } }
    // The consent sheet is titled with the ride's title when there is one, otherwise with the
    // title passed in. Its result is passed back with the context.
    if (vm.wantConsent) RallyConsentSheet(rallyId, rideContext.ride?.title ?: rallyTitle) { started -> vm.consentFinished(started, ctx) }
    // The flag is cleared before setFinalEnd, so the dialog closes whatever the call does.
    if (vm.confirmFinalEnd) RallyFinalEndConfirm(
        changesLeft = vm.snapshot?.finalEndChangesLeft,
        onConfirm = { vm.confirmFinalEnd = false; vm.setFinalEnd() },
        onDismiss = { vm.confirmFinalEnd = false },
    )

    // These are remembered here and passed down as MutableState, so the page content can both read
    // and write them. The panel starts at 300 dp until it is measured.
    val showIntercom = remember { mutableStateOf(false) }
    val panelH = remember { mutableStateOf(300.dp) }
    val expanded = remember { mutableStateOf(false) }
    val invite = remember { InviteSendState() }
    var joining by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    // Landscape means width greater than height. A square screen counts as portrait.
    val land = LocalConfiguration.current.screenWidthDp > LocalConfiguration.current.screenHeightDp
    val direction = LocalLayoutDirection.current
    // A nonzero bottom IME inset means the keyboard is showing.
    val imeUp = WindowInsets.ime.getBottom(density) > 0
    // Joining with a code for this same rally only tells the view model. A code for a different
    // rally opens that page with its meet time prefilled.
    if (joining) RallyJoinSheet(
        onDismiss = { joining = false },
        onJoined = { rideId, title, meetTime ->
            joining = false
            if (rideId == rallyId) vm.joined() else onOpenOther(rideId, title, RallyPrefill(meetTime))
        },
        onLogin = onNeedLogin,
    )
    BoxWithConstraints(Modifier.fillMaxSize().background(AppColors.bg)) {
        // RallyMapPageContent returns a function that is applied to this BoxWithConstraints scope,
        // so the content can read the constraints. A null stage falls back to SIGNUP. The title
        // comes from the ride, then the view model's known title, then the parameter.
        RallyMapPageContent(
            density, land, vm.state, vm, RidePageLogic.stage(vm.state) ?: RidePageStage.SIGNUP, vm.snapshot,
            showIntercom, direction, panelH, rideContext, rideContext.ride?.title ?: vm.knownTitle ?: rallyTitle,
            onBack, RidePageShot(), expanded, invite, { joining = true }, onNeedLogin, imeUp,
        )(this)
    }
}

/** 地图:路线、集合点、终点与队友点位;跟队骑时跟着队伍取景,否则首次把全部收进视野。 */
@Composable
internal fun PageMap(vm: RallyViewModel, ctx: RidePageContext, stage: RidePageStage, snapshot: RallySnapshot?, land: Boolean) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The map view, overlays and scale state are created once per composition of PageMap and share
    // the same lifetime.
    val mapView = remember { TextureMapView(context) }
    val density = LocalDensity.current.density
    val overlays = remember { RallyMapOverlays(density) }
    val scale = remember { MapScaleState(mapView, density) }
    // Resume and pause are forwarded to the map view. Setting the click listener is wrapped
    // because the SDK may throw, and RallyMapDisposer supplies the dispose handle for the
    // observer, overlays and view.
    DisposableEffect(lifecycleOwner, mapView) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) mapView.onResume()
            if (e == Lifecycle.Event.ON_PAUSE) mapView.onPause()
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        runCatching { mapView.map.setOnMapClickListener(RallyMapClickDismisser(mapView.map)) }
        RallyMapDisposer(lifecycleOwner, obs, overlays, mapView)
    }
    val members = snapshot?.members.orEmpty()
    // follow holds this user's id only in riding mode. Because it and latestMembers are updated
    // states, followOrFit reads current values without restarting the effect.
    val follow = rememberUpdatedState(if (vm.ridingMode) vm.meUserId else null)
    val latestMembers = rememberUpdatedState(members)
    // The view model's polyline wins, and the page context's polyline is used only when it is
    // null.
    val polyline = vm.routePolyline ?: ctx.routePolyline
    // agoTick is a key, so the overlays redraw on each tick, refreshing the ago labels, even
    // without a new snapshot. When the map is null the pass is skipped.
    LaunchedEffect(snapshot, polyline, vm.agoTick) {
        val map = mapView.map ?: return@LaunchedEffect
        // Any exception from drawing or the camera is swallowed, and the next key change tries
        // again.
        runCatching {
            overlays.drawRoute(map, polyline)
            // The snapshot's meet point is used only when both latitude and longitude are present.
            // A latitude without a longitude falls through to the ride's pair.
            overlays.syncMeet(map, snapshot?.meetLat?.let { a -> snapshot.meetLon?.let { a to it } }
                ?: ctx.ride?.meetLat?.let { a -> ctx.ride.meetLon?.let { a to it } })
            overlays.syncFinalEnd(map, snapshot?.finalEnd)
            overlays.syncMembers(map, members, vm.meUserId) { vm.agoSec(it.updatedAgoSec) }
            // The camera moves only when pins first appear or when following. Otherwise the user's
            // own panning and zoom are left alone.
            if (overlays.pinsJustAppeared(members) || follow.value != null) {
                followOrFit(follow, latestMembers, scale, mapView, overlays)
            }
        }
    }
    AndroidView({ EmbeddedMapHost(it, mapView) }, Modifier.fillMaxSize())
}

/** 跟队骑:可见队友的集合或位置变了才重新取景,然后读一次比例尺。 */
internal fun followAndRead(scale: MapScaleState, mapView: TextureMapView, members: List<RallyMember>) {
    // Only mappable members with both coordinates count. Others neither affect the fingerprint nor
    // get framed.
    val pts = members.filter { it.mappable }.mapNotNull { m -> m.lat?.let { la -> m.lon?.let { RallyFollowCamera.Pt(m.userId, la, it) } } }
    val now = RallyFollowCamera.fingerprint(pts)
    // The stored fingerprint counts only if it was recorded for this same map view. A different or
    // collected view passes null, so a fresh page is not blocked by a stale value.
    if (!RallyFollowCamera.shouldRefit(lastFollowFingerprint.takeIf { lastFollowMap?.get() === mapView }, now)) return
    // The map check comes before the fingerprint is stored, so an unavailable map does not mark
    // this team layout as already framed.
    val map = mapView.map ?: return
    lastFollowFingerprint = now
    lastFollowMap = WeakReference(mapView)
    runCatching {
        // A single member is centred at zoom 15. Several members are framed by the bounds that
        // contain them all.
        if (pts.size == 1) map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(LatLng(pts[0].lat, pts[0].lon), 15f))
        else map.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(
            LatLngBounds.Builder().apply { pts.forEach { include(LatLng(it.lat, it.lon)) } }.build()))
    }
    // The scale is read after every refit attempt, even if setting the map status threw inside
    // runCatching.
    scale.read()
}

/**
 * This state lives at file level, so it is shared by every PageMap in the process and survives
 * recomposition. Only the map view is weakly held.
 */
private var lastFollowFingerprint: String? = null
private var lastFollowMap: WeakReference<TextureMapView>? = null

/** 把全部成员(与路线、集合点)收进视野,然后读一次比例尺。 */
internal fun fitAndRead(scale: MapScaleState, overlays: RallyMapOverlays, mapView: TextureMapView, members: List<RallyMember>, force: Boolean) {
    val map = mapView.map ?: return
    // fitAll reports whether the camera changed, and the scale is read only then.
    if (overlays.fitAll(map, members, force)) scale.read()
}

/** 页头:返回、标题与一行状态、菜单(按阶段 / 角色给出)。 */
@Composable
internal fun PageHeader(
    vm: RallyViewModel,
    ctx: RidePageContext,
    stage: RidePageStage,
    title: String,
    onBack: () -> Unit,
    menuOpen: Boolean,
    land: Boolean,
) {
    // open takes menuOpen only on the first composition. Later changes to the parameter do not
    // reopen or close the menu.
    var open by remember { mutableStateOf(menuOpen) }
    // Destructive items wait in confirm until confirmed. A transfer is two steps: picking opens
    // the picker, then transferTo holds the chosen member until confirmed.
    var confirm by remember { mutableStateOf<RidePageLogic.MenuItem?>(null) }
    var picking by remember { mutableStateOf(false) }
    var transferTo by remember { mutableStateOf<RallyMember?>(null) }
    val snap = vm.snapshot
    val ride = ctx.ride
    val plan = vm.actionPlan
    // Ride data is preferred over the view model, for example ownership comes from ride.isMine
    // when a ride exists. All the missing* flags are false without a ride. A missing end
    // coordinate means an end point is named but has no latitude.
    val items = RidePageLogic.menu(
        RidePageLogic.MenuInput(
            stage = RidePageLogic.stage(vm.state),
            isOwner = ride?.isMine ?: vm.isOwner,
            plan = plan,
            canTransfer = snap?.canTransfer == true,
            hasRide = ride != null,
            hasMeetCoord = (ride?.meetLat ?: snap?.meetLat) != null,
            missingMeetCoord = ride != null && ride.meetLat == null,
            missingEndCoord = ride != null && !ride.endPoint.isNullOrBlank() && ride.endLat == null,
            missingRoute = ride != null && ride.routeId == null,
            canActOnInitiator = ride != null && !ride.isMine && ride.initiatorUserId.isNotEmpty(),
            isOver = ride?.isOver == true,
        )
    )
    val actions = ctx.actions
    // Items that route to page actions do nothing when ctx.actions is null. NavMeet uses the
    // page's own navigation during signup and the view model's NAV_MEET at later stages.
    fun run(item: RidePageLogic.MenuItem) {
        when (item) {
            is RidePageLogic.MenuItem.Action -> vm.onAction(item.button.kind)
            RidePageLogic.MenuItem.NavMeet ->
                if (stage == RidePageStage.SIGNUP) actions?.navigateMeet?.invoke() else vm.onAction(RallyActionKind.NAV_MEET)
            RidePageLogic.MenuItem.Share -> actions?.share?.invoke()
            RidePageLogic.MenuItem.FillMeet -> actions?.fillMeet?.invoke()
            RidePageLogic.MenuItem.FillEnd -> actions?.fillEnd?.invoke()
            RidePageLogic.MenuItem.ResetCode -> vm.resetCode()
            RidePageLogic.MenuItem.Transfer -> picking = true
            // These three items only fill confirm, and the dialog below runs them.
            RidePageLogic.MenuItem.CloseRally, RidePageLogic.MenuItem.Leave, RidePageLogic.MenuItem.DeleteRide -> confirm = item
            RidePageLogic.MenuItem.LinkRoute -> actions?.linkRoute?.invoke()
            // Follow mode is switched on directly with no confirmation. Riding mode then drives
            // the map's follow camera.
            RidePageLogic.MenuItem.FollowMode -> vm.ridingMode = true
            RidePageLogic.MenuItem.Block -> actions?.block?.invoke()
            RidePageLogic.MenuItem.Report -> actions?.report?.invoke()
            RidePageLogic.MenuItem.ReportUser -> actions?.reportUser?.invoke()
        }
    }
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        color = AppColors.card, shape = RoundedCornerShape(16.dp), shadowElevation = 2.dp,
    ) {
        Row(Modifier.padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Column(Modifier.weight(1f)) {
                Text(title.ifBlank { "约伴" }, color = AppColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // The status line exists only while gathering or riding with a snapshot. Otherwise
                // only the title shows.
                val sub = snap?.takeIf { stage == RidePageStage.GATHERING || stage == RidePageStage.RIDING }
                    ?.let { primaryLine(it, vm.meUserId, vm.presence, { m -> vm.agoSec(m.updatedAgoSec) }, vm.naviArrivedAtEnd, RallyLive.pendingPromptDue) }
                if (sub != null) Text(sub.title, color = sub.tint, fontSize = 12.sp, maxLines = 1)
            }
            // With no menu items the overflow button is omitted entirely.
            if (items.isNotEmpty()) Box {
                IconButton(onClick = { open = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "更多") }
                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    items.forEach { item ->
                        DropdownMenuItem(
                            text = { Text(item.title, color = if (item.destructive) AppColors.danger else AppColors.ink) },
                            onClick = { open = false; run(item) },
                        )
                    }
                }
            }
        }
    }
    // The body text and action are chosen per item. The else branches cover DeleteRide, which runs
    // the page's delete action.
    confirm?.let { item ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text("${item.title}?") },
            text = {
                Text(when (item) {
                    RidePageLogic.MenuItem.CloseRally -> "结束后所有人的位置共享都会停止,已上报的位置会删除。"
                    RidePageLogic.MenuItem.Leave -> "退出后你会停止共享位置,也看不到队友了。"
                    else -> "取消后这条约伴会被删除,想去的人会收到通知。"
                })
            },
            confirmButton = {
                TextButton(onClick = {
                    confirm = null
                    when (item) {
                        RidePageLogic.MenuItem.CloseRally -> vm.close()
                        RidePageLogic.MenuItem.Leave -> vm.leave()
                        else -> actions?.delete?.invoke()
                    }
                }) { Text(item.title, color = AppColors.danger) }
            },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("先不") } },
        )
    }
    // The picked id is looked up in the candidates. If no candidate matches, transferTo stays null
    // and no confirmation appears.
    if (picking) RallyTransferPicker(vm.transferCandidates, onPick = { id ->
        picking = false
        transferTo = vm.transferCandidates.firstOrNull { it.userId == id }
    }, onDismiss = { picking = false })
    // A blank nickname is replaced by a pronoun in the confirmation text.
    transferTo?.let { m ->
        RallyTransferConfirm(m.nickname.ifBlank { "他" }, onConfirm = { transferTo = null; vm.transfer(m.userId) }, onDismiss = { transferTo = null })
    }
}

/** 在共享的提示胶囊:自己是否在共享、几人在共享;没共享时点它开启。 */
@Composable
internal fun SharingChip(vm: RallyViewModel, snapshot: RallySnapshot, modifier: Modifier = Modifier) {
    // others is the size of the view model's sharing-names list. The chip is tappable only when
    // this user is not sharing and the service is not disabled.
    val sharing = vm.isSharing()
    val others = vm.sharingNames.size
    Text(
        if (sharing) "正在共享位置 · 另有 $others 人在共享" else "你没有共享位置 · $others 人在共享",
        color = if (sharing) AppColors.brandDark else AppColors.warnDeep,
        fontSize = 12.sp,
        modifier = modifier
            .padding(horizontal = 12.dp)
            .background(AppColors.card, RoundedCornerShape(14.dp))
            .clickable(enabled = !sharing && !vm.serviceDisabled) { vm.askConsent() }
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/** 右侧浮动键:长按求助、对讲开关;只在集结 / 骑行中出现。 */
@Composable
internal fun FloatingKeys(
    vm: RallyViewModel,
    stage: RidePageStage,
    uiState: RallyUiState,
    intercomOpen: Boolean,
    land: Boolean,
    modifier: Modifier = Modifier,
    onToggleIntercom: () -> Unit,
) {
    // The keys are shown only for a Ready state at the gathering or riding stage.
    if (uiState !is RallyUiState.Ready || (stage != RidePageStage.GATHERING && stage != RidePageStage.RIDING)) return
    Column(modifier.fillMaxWidth().padding(end = 16.dp), horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The intercom key depends on the remote voice flag. The help key below is always present.
        if (RemoteConfig.rallyVoice) {
            Surface(shape = CircleShape, color = if (intercomOpen) AppColors.brand else AppColors.card, shadowElevation = 2.dp) {
                IconButton(onClick = onToggleIntercom) {
                    Icon(Icons.Filled.GraphicEq, contentDescription = "对讲", tint = if (intercomOpen) Color.White else AppColors.brand)
                }
            }
        }
        // Help fires only after a 1.5 s hold, which keeps a brief touch from sending it.
        RallyHoldButton(durationMs = 1500L, label = "求助", description = "长按求助", modifier = Modifier.size(64.dp), action = { vm.help() }) {
            Text("求助", color = AppColors.danger, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.Center))
        }
        // Alerts share one text line, coloured as an error or as plain information by a view model
        // flag.
        vm.ridingAlert?.let { Text(it, color = if (vm.ridingAlertIsError) AppColors.danger else AppColors.brandDark, fontSize = 12.sp) }
    }
}

/** 底部面板:按页面状态与阶段给出报名、集结、骑行或结束的内容。 */
@Composable
internal fun PagePanel(
    vm: RallyViewModel,
    ctx: RidePageContext,
    stage: RidePageStage,
    snapshot: RallySnapshot?,
    expanded: Boolean,
    onExpand: (Boolean) -> Unit,
    showIntercom: Boolean,
    invite: InviteSendState,
    maxHeight: Dp,
    minHeight: Dp,
    onJoin: () -> Unit,
    onNeedLogin: () -> Unit,
    land: Boolean,
    imeUp: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var departAsk by remember { mutableStateOf(false) }
    Surface(
        // Collapsed it stays under half the page (0.72 × 0.65), where the portrait floating keys show.
        modifier.heightIn(min = minHeight, max = if (expanded) maxHeight else maxOf(minHeight, maxHeight * 0.65f)),
        color = AppColors.card, shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp), shadowElevation = 6.dp,
    ) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The handle toggles between expanded and collapsed height.
            Box(Modifier.fillMaxWidth().clickable { onExpand(!expanded) }, contentAlignment = Alignment.Center) {
                Box(Modifier.size(36.dp, 4.dp).background(AppColors.line, RoundedCornerShape(2.dp)))
            }
            // Banners are drawn above the state content and can be dismissed one by one.
            vm.banners.forEach { b -> BannerRow(b) }
            when (val state = vm.state) {
                // While loading, a known ride shows its signup block right away. Without one the
                // panel shows the prefilled meet time and a spinner.
                RallyUiState.Loading -> if (ctx.ride == null) Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Until the first snapshot, the meet time known when the page opened is shown.
                    RallyViewModel.departureStat(vm.prefill.meetTime)?.let {
                        // A null unit is dropped, leaving the label and value alone.
                        Text("${it.label} ${it.value}${it.unit ?: ""}", color = AppColors.sub, fontSize = 13.sp)
                    }
                    CircularProgressIndicator(color = AppColors.brand)
                } else SignupBlock(vm, ctx, onJoin)
                is RallyUiState.Failed -> ErrorState(failure = state.failure, retryable = true, onRetry = { vm.reload() })
                is RallyUiState.Disabled -> Text(state.notice, color = AppColors.warnDeep, fontSize = 14.sp)
                // If there is a ride, its signup block stays above the login prompt.
                RallyUiState.NeedLogin -> {
                    if (ctx.ride != null) SignupBlock(vm, ctx, onJoin)
                    Text("登录后才能加入集结", color = AppColors.sub, fontSize = 13.sp)
                    WildPrimaryButton("去登录", onNeedLogin)
                }
                is RallyUiState.NotMember, is RallyUiState.NotOpened -> {
                    // Only members who left on their own see this line. Other NotMember reasons
                    // and NotOpened go straight to the signup block.
                    if (state is RallyUiState.NotMember && state.reason == NotMemberReason.LEFT) {
                        Text("你已退出这支队", color = AppColors.sub, fontSize = 13.sp)
                    }
                    SignupBlock(vm, ctx, onJoin)
                }
                RallyUiState.Ended -> EndedBlock(vm, ctx)
                is RallyUiState.Ready -> when (stage) {
                    RidePageStage.SIGNUP -> SignupBlock(vm, ctx, onJoin)
                    RidePageStage.ENDED -> EndedBlock(vm, ctx)
                    RidePageStage.GATHERING, RidePageStage.RIDING -> {
                        val snap = state.snapshot
                        val plan = vm.actionPlan
                        // The arrival card needs both the flag and a deadline. A null deadline
                        // hides it.
                        if (vm.showArrivalCard) vm.arrivalDeadlineMs?.let { deadline ->
                            RallyArriveCard(snap.meetPoint, deadline, vm.busy, false, { vm.confirmArrival() }, { vm.dismissArrival() })
                        }
                        if (snap.needsTransferDecision) RallyTransferDecisionCard(
                            vm.transferFromNickname, snap.transferExpiresAt, vm.busy,
                            onAccept = { vm.acceptTransfer() }, onDecline = { vm.declineTransfer() },
                        )
                        // DEPART only opens the confirm dialog below, while leave, close and
                        // follow run at once. Other kinds go to the view model's onAction.
                        fun act(kind: RallyActionKind) {
                            when (kind) {
                                RallyActionKind.DEPART -> departAsk = true
                                RallyActionKind.LEAVE -> vm.leave()
                                RallyActionKind.CLOSE -> vm.close()
                                RallyActionKind.FOLLOW -> vm.follow()
                                else -> vm.onAction(kind)
                            }
                        }
                        if (plan != null) {
                            // The pending phase shows the depart choice card. Other phases show
                            // the action bar, which is also held while locating.
                            if (plan.phase == RallyPhase.PENDING) RallyDepartChoiceCard(plan, vm.busy, vm.navPreparing, onAction = ::act)
                            else RallyActionBar(plan, vm.busy, vm.navPreparing || vm.locating, topPadding = 0.dp, horizontalPadding = 0.dp, onAction = ::act)
                        }
                        // Stopping sharing runs on the panel's coroutine scope, so it is cancelled
                        // if the panel leaves composition.
                        RallySharingRow(
                            presence = vm.presence,
                            detached = snap.isDetached,
                            visibilityNote = snap.visibilityNote,
                            autoOpened = vm.autoOpened,
                            starting = vm.autoOpening,
                            needLogin = vm.interruptedNeedsLogin,
                            enabled = !vm.serviceDisabled,
                            onStart = { vm.askConsent() },
                            onStop = { scope.launch { stopSharing(vm) } },
                        )
                        // The team bar appears only when the builder returns a model, and it is
                        // compact in landscape.
                        TeamBarBuilder.build(snap, vm.meUserId, RallyLive.teamEnv())?.let { RallyTeamBar(it, darkStyle = false, selected = null, compact = land) }
                        // Only the owner gets a rotate callback. Members see copy and share only.
                        snap.rallyCode?.let { code ->
                            RallyCodeCard(code, onCopy = { vm.copyCode(code, context) }, onRotate = if (vm.isOwner) ({ vm.resetCode() }) else null, rotating = vm.busy,
                                onShare = { vm.shareCode(code, context) })
                        }
                        InviteBlock(vm, ctx, stage, invite)
                        if (showIntercom) {
                            // The intercom state is collected only while the card is shown. The
                            // initiator's membership is null when no member is marked initiator.
                            val ic = IntercomProvider.get(context)
                            val ui by ic.uiState.collectAsState()
                            val mode = ui.cardMode(vm.rideId, RemoteConfig.rallyVoice, ProfileStore.isLoggedIn(), true,
                                snap.members.firstOrNull { it.isInitiator }?.isMember, snap.voiceUnlocked)
                            // The context is cast to Activity, so this card needs a page whose
                            // LocalContext is the Activity itself.
                            RallyIntercomCard(mode, false, ui.rows(snap.members, vm.meUserId, ProfileStore.nickname), ic, context, context as Activity, vm.rideId)
                        }
                        // The extra slot calls the lambda that MemberMenuContent returns, so each
                        // row carries its own menu.
                        snap.members.forEach { m ->
                            RallyMemberRow(
                                m, isMe = m.userId == vm.meUserId, awaitingFix = vm.awaitingFix(m), agoSec = vm.agoSec(m.updatedAgoSec),
                                stale = vm.snapshotStale, meetPhase = stage == RidePageStage.GATHERING,
                                extra = { MemberMenuContent(m, vm)() },
                            )
                        }
                    }
                }
            }
            // The comments entry follows the state content whenever a ride is present, at every
            // stage.
            ctx.ride?.let { ride -> RideCommentsEntry(ride, ctx, onNeedLogin) }
        }
    }
    // The dialog is composed outside the panel. If the snapshot disappears, the request is dropped
    // quietly.
    if (departAsk) {
        val snap = vm.snapshot
        if (snap == null) departAsk = false else RallyDepartConfirm(
            iAmAway = vm.departIAmAway, iAmUnjudged = vm.departIAmUnjudged, runButton = vm.departRunButtonTitle,
            tally = snap.meetTally, hasMeet = snap.meetLat != null && snap.meetLon != null,
            onConfirm = { departAsk = false; vm.depart() }, onDismiss = { departAsk = false },
        )
    }
}

@Composable
private fun BannerRow(b: RallyBanner) {
    // Dismissal is remembered per id and text, so a banner whose text changes shows again.
    var dismissed by remember(b.id, b.text) { mutableStateOf(false) }
    if (dismissed) return
    Row(
        Modifier.fillMaxWidth().background(b.tint.copy(alpha = 0.10f), RoundedCornerShape(12.dp)).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(b.icon, contentDescription = null, tint = b.tint, modifier = Modifier.size(20.dp))
        Text(b.text, color = AppColors.ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
        val action = b.onAction
        // A title with no action shows a disabled button.
        if (b.actionTitle != null) TextButton(onClick = { action?.invoke() }, enabled = action != null) { Text(b.actionTitle) }
        if (b.dismissible) TextButton(onClick = { dismissed = true }) { Text("知道了", color = AppColors.sub) }
    }
}

/** 报名阶段:约伴信息、「想去」或开启集结、非队员的「输集结码加入」。 */
@Composable
private fun SignupBlock(vm: RallyViewModel, ctx: RidePageContext, onJoin: () -> Unit) {
    val ride = ctx.ride
    if (ride != null) {
        Text(ride.title, color = AppColors.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // Blank parts are dropped before joining with " · ". A meet point and time with no end
        // point gives "集合 <point> · <time>".
        Text(listOfNotNull("集合 ${ride.meetPoint}".takeIf { ride.meetPoint.isNotBlank() }, ride.endPoint?.takeIf { it.isNotBlank() }?.let { "去 $it" },
            ride.meetTime?.let { cn.galnevia.app.data.Fmt.dayTimeCn(it) }).joinToString(" · "), color = AppColors.sub, fontSize = 13.sp)
        ride.note?.takeIf { it.isNotBlank() }?.let { Text(it, color = AppColors.ink, fontSize = 13.sp) }
        // Locale.US keeps a dot as the decimal mark. 12.345 km shows as "路线 12.3 km".
        ctx.routeKm?.let { Text(String.format(java.util.Locale.US, "路线 %.1f km", it), color = AppColors.sub, fontSize = 12.sp) }
    }
    // Without a ride, canOpen comes from a NotOpened state and is otherwise false.
    val primary = RidePageLogic.signupPrimary(
        isMine = ride?.isMine ?: vm.isOwner,
        canOpen = ride?.rallyCanOpen ?: (vm.state as? RallyUiState.NotOpened)?.canOpen ?: false,
        interested = ride?.myInterested == true,
        rallyFull = ride?.rallyFull == true,
        isOver = ride?.isOver == true,
    )
    when (primary) {
        // While busy, the open button is disabled and shows a progress label.
        RidePageLogic.SignupPrimary.OpenRally -> WildPrimaryButton(if (vm.busy) "正在开启…" else "开启集结", { vm.open() }, enabled = !vm.busy)
        is RidePageLogic.SignupPrimary.Interest -> WildPrimaryButton(
            if (primary.on) "已想去 ✓" else RidePageLogic.interestText(ride?.interestedCount ?: 0, ride?.capacity ?: 0),
            { ctx.actions?.interest?.invoke() },
        )
        // A full rally shows a disabled button with a no-op click.
        RidePageLogic.SignupPrimary.Full -> WildSecondaryButton("已满", {}, enabled = false)
        RidePageLogic.SignupPrimary.None -> Unit
    }
    // The code-entry button depends on ownership, an active rally and whether this user is already
    // a rally member.
    if (RidePageLogic.showsJoinRow(ride?.isMine ?: vm.isOwner, ride?.rallyActive == true, ride?.myRallyMember == true)) {
        WildSecondaryButton("输集结码加入", onJoin)
    }
}

/** 结束页:结束提示与事实条。 */
@Composable
private fun EndedBlock(vm: RallyViewModel, ctx: RidePageContext) {
    Text("这次集结结束了", color = AppColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    Text("所有人的位置共享已停止,已上报的位置已删除。", color = AppColors.sub, fontSize = 13.sp)
    // The route distance from the page context wins over the snapshot's. Missing facts are left
    // out by endedFacts.
    val facts = RidePageLogic.endedFacts(vm.snapshot?.members?.size, ctx.routeKm ?: vm.snapshot?.routeDistanceKm)
    if (facts.isNotEmpty()) Text(facts.joinToString(" · "), color = AppColors.sub, fontSize = 13.sp)
}

/** 发起人的邀请块:把集结码发给想去的人。 */
@Composable
private fun InviteBlock(vm: RallyViewModel, ctx: RidePageContext, stage: RidePageStage, invite: InviteSendState) {
    val scope = rememberCoroutineScope()
    // After a send in this page session, pending counts as 0 and justSent replaces the context's
    // count, so the sent state shows whatever the reload returns.
    val pending = if (invite.justSent != null) 0 else ctx.invitePending
    when (val s = RidePageLogic.invite(vm.isOwner, stage, pending, invite.justSent ?: ctx.inviteSent, invite.unsupported)) {
        RidePageLogic.InviteState.Hidden -> Unit
        is RidePageLogic.InviteState.Sent -> Text(RidePageLogic.inviteSentText(s.n), color = AppColors.brandDark, fontSize = 13.sp)
        is RidePageLogic.InviteState.Send -> {
            WildSecondaryButton(if (invite.busy) "正在发送…" else RidePageLogic.inviteTitle(s.n), {
                // The busy check guards against a second tap that arrives before the button is
                // disabled.
                if (invite.busy) return@WildSecondaryButton
                // pendingAtSend remembers how many were waiting when this send started.
                invite.busy = true; invite.error = null; invite.pendingAtSend = s.n
                scope.launch {
                    try {
                        // If the server reports no count, the number shown on the button is used.
                        invite.justSent = Api.service.rallyInviteInterested(vm.rideId).sent ?: s.n
                        ctx.reloadRide()
                    } catch (e: Exception) {
                        // A 404 marks the invite feature unsupported, which RidePageLogic.invite
                        // receives on the next composition. Any other error shows a message, and
                        // finally always clears busy.
                        if ((e as? HttpException)?.code() == 404) invite.unsupported = true
                        else invite.error = apiErrMsg(e, "没发出去,请稍后重试")
                    } finally {
                        invite.busy = false
                    }
                }
            }, enabled = !invite.busy)
            invite.error?.let { Text(it, color = AppColors.danger, fontSize = 12.sp) }
        }
    }
}

/** 队伍进度条:标题行、按进度排开的队友钉、说明与告警。 */
@Composable
fun RallyTeamBar(model: TeamBarModel, darkStyle: Boolean, selected: String?, compact: Boolean) {
    // The palette follows darkStyle, so the same bar can sit on light or dark backgrounds.
    val p = BarPalette.of(darkStyle)
    Column(
        Modifier.fillMaxWidth().background(p.card, RoundedCornerShape(14.dp)).padding(horizontal = 12.dp, vertical = if (compact) 8.dp else 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row {
            // Segments are separated by a dot, and each segment takes its colour from its tone.
            model.segments.forEachIndexed { i, seg ->
                if (i > 0) Text(" · ", color = p.sub, fontSize = 12.sp)
                Text(seg.text, fontSize = 12.sp, color = when (seg.tone) {
                    HeaderTone.DANGER -> p.danger
                    HeaderTone.WARN -> p.warn
                    HeaderTone.NORMAL -> p.text
                })
            }
        }
        BoxWithConstraints(Modifier.fillMaxWidth().height(30.dp)) {
            val w = maxWidth
            Box(Modifier.fillMaxWidth().height(4.dp).align(Alignment.Center).background(p.track, RoundedCornerShape(2.dp)))
            // The fill ratio is clamped to 0..1, so out-of-range values draw an empty or full
            // track.
            model.fillRatio?.let { r ->
                Box(Modifier.fillMaxWidth(r.toFloat().coerceIn(0f, 1f)).height(4.dp).align(Alignment.CenterStart).background(p.fill, RoundedCornerShape(2.dp)))
            }
            // Pins are drawn in ascending priority, so higher priorities land on top. The offset
            // is (w − size) × ratio: at 300 dp width a 22 dp pin at ratio 0.5 starts at 139 dp.
            model.pins.sortedBy { it.priority }.forEach { pin ->
                val size = if (pin.info.isMe) 26.dp else 22.dp
                Box(
                    Modifier.offset(x = (w - size) * pin.ratio.toFloat().coerceIn(0f, 1f)).size(size).align(Alignment.CenterStart)
                        .background(if (pin.info.userId == selected) p.flag else TeamPinRenderer.ringColor(pin.info.status), CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Text(pin.info.initial, color = Color.White, fontSize = 11.sp) }
            }
        }
        model.notice?.let { Text(it, color = p.sub, fontSize = 12.sp) }
        model.subNote?.let { Text(it, color = p.sub, fontSize = 12.sp) }
    }
}

/** 集结码卡:6 位码、复制、分享、换新码。 */
@Composable
fun RallyCodeCard(code: String, onCopy: () -> Unit, onRotate: (() -> Unit)?, rotating: Boolean, onShare: () -> Unit = {}) {
    Column(
        Modifier.fillMaxWidth().background(AppColors.bg, RoundedCornerShape(14.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("集结码", color = AppColors.sub, fontSize = 12.sp)
                Text(code, color = AppColors.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
            }
            // Only the leader may rotate the code; members get no button.
            onRotate?.let { TextButton(onClick = it, enabled = !rotating) { Text(if (rotating) "正在换…" else "换新码") } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The button builders return functions that take a Modifier, so both buttons share the
            // row width equally.
            RallyCodeCopyButton(onCopy)(Modifier.weight(1f))
            RallyCodeShareButton(onShare)(Modifier.weight(1f))
        }
    }
}

/** 队员行的「更多」菜单:发起人可移出;举报、拉黑对所有人。 */
@Composable
internal fun MemberMenu(vm: RallyViewModel, member: RallyMember, anchor: @Composable () -> Unit) {
    var reporting by remember { mutableStateOf(false) }
    var kickAsk by remember { mutableStateOf(false) }
    Box {
        anchor()
        // Only one member's menu is open at a time, the one whose id matches memberMenuFor. Every
        // item closes it before acting.
        DropdownMenu(expanded = vm.memberMenuFor?.userId == member.userId, onDismissRequest = { vm.memberMenuFor = null }) {
            // Only owners see the remove item, and it opens a confirmation first.
            if (vm.isOwner) DropdownMenuItem(text = { Text("移出队伍", color = AppColors.danger) }, onClick = { vm.memberMenuFor = null; kickAsk = true })
            DropdownMenuItem(text = { Text("举报") }, onClick = { vm.memberMenuFor = null; reporting = true })
            // Blocking runs at once, with no confirmation.
            DropdownMenuItem(text = { Text("拉黑") }, onClick = { vm.memberMenuFor = null; vm.block(member.userId) })
        }
    }
    val name = quoted(member.nickname)
    if (kickAsk) AlertDialog(
        onDismissRequest = { kickAsk = false },
        title = { Text("把$name 移出队伍?") },
        text = { Text("移出后他看不到队伍,也不能再用这个集结码加入。") },
        confirmButton = { TextButton(onClick = { kickAsk = false; vm.kick(member.userId) }) { Text("移出", color = AppColors.danger) } },
        dismissButton = { TextButton(onClick = { kickAsk = false }) { Text("先不") } },
    )
    // Picking a reason closes the dialog and then sends the report for this member.
    if (reporting) ReportReasonDialog("举报$name", onDismiss = { reporting = false }, onReason = { reason ->
        reporting = false
        vm.reportUser(member.userId, reason)
    })
}

/** 「评论 N」:打开约伴评论(列表、发送、举报、拉黑)。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RideCommentsEntry(ride: RideInvite, ctx: RidePageContext, onNeedLogin: () -> Unit) {
    var open by remember { mutableStateOf(false) }
    // A null count is treated as zero, and the button then says just "评论".
    val count = ride.commentCount ?: 0
    TextButton(onClick = { open = true }) { Text(if (count > 0) "评论 $count" else "评论") }
    if (open) ModalBottomSheet(onDismissRequest = { open = false }) {
        RideCommentsContent(ride, onChanged = ctx.onCommentsChanged, onNeedLogin = onNeedLogin)
    }
}
