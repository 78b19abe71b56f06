/*
 * Composes the home map tab around one TextureMapView, a Baidu LocationClient and a DeviceHeading
 * sensor. Map SDK callbacks and the follow helpers in this file share state through one-slot
 * arrays, while Compose-visible values use MutableState. Fixes update lastLocState, which drives
 * nearby route fetches gated by NearbyPolicy and the weather chip. Lifecycle events and the
 * covered state (another tab, route detail or the navigation launcher) together pause or resume
 * the map, sensor and route state. The 去哪儿 panel fills a TripDraft; going either opens a segment
 * review built from NavPlanner's plan or hands a whole-trip plan to NaviLauncher.
 */
package cn.galnevia.app.ui.map

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Point
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsBike
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.galnevia.app.BuildConfig
import cn.galnevia.app.data.AiPlanPt
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.CandidateSet
import cn.galnevia.app.data.NavPlanner
import cn.galnevia.app.data.NavSegmentPlan
import cn.galnevia.app.data.SegForce
import cn.galnevia.app.data.MapHeadingPrefs
import cn.galnevia.app.data.NaviPrefs
import cn.galnevia.app.data.NetworkState
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.data.RegeoOutcome
import cn.galnevia.app.data.SearchHistory
import cn.galnevia.app.data.VoiceCopy
import cn.galnevia.app.data.VoiceTarget
import cn.galnevia.app.data.regeoOutcome
import cn.galnevia.app.data.SessionGate
import cn.galnevia.app.navi.NaviDebug
import cn.galnevia.app.navi.NaviEngine
import cn.galnevia.app.navi.RoadType
import cn.galnevia.app.navi.SegmentPlan
import cn.galnevia.app.ui.common.FullScreenHost
import cn.galnevia.app.ui.common.WtBackHandler
import cn.galnevia.app.ui.common.findActivity
import cn.galnevia.app.ui.common.isLandscape
import cn.galnevia.app.ui.detail.RouteDetailScreen
import cn.galnevia.app.ui.nav.NaviLauncher
import cn.galnevia.app.ui.nav.SegmentReviewScreen
import cn.galnevia.app.ui.theme.AppColors
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import java.util.concurrent.CancellationException
import kotlin.math.hypot
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * 首页「地图」Tab：常驻的百度地图，叠加蓝点与朝向跟随、天气胶囊、附近路线气泡与卡片、
 * 「去哪儿」面板（起点 / 途经点 / 终点、语音、地图选点、出发选项），出发后交给 [NaviLauncher]。
 *
 * [active] 为真表示其它页面盖在地图上：地图暂停、不再拉取路线。
 */
@Composable
fun MapScreen(
    active: Boolean = false,
    onOpenLogin: () -> Unit = {},
    onOpenMe: () -> Unit = {},
    onSelectDiscover: () -> Unit = {},
    onSelectCreate: () -> Unit = {},
    onOpenTrackRecord: () -> Unit = {},
    fullScreen: FullScreenHost? = null,
    trackRecordOpen: Boolean = false,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Pixels per dp, used to convert overlay rectangles and screen distances to dp.
    val density = LocalDensity.current.density
    val landscape = isLandscape()

    // A single map view lives as long as this composition; MapViewDisposer receives it on dispose.
    val mapView = remember { TextureMapView(context) }
    // Route detail opened from a bubble or a card; shown over the map like DiscoverNav does.
    var detailId by rememberSaveable { mutableStateOf<String?>(null) }
    // Route taps reach detailId through this callback, which opens the route detail over the map.
    val routes = remember { HomeRoutesState(scope) { id -> detailId = id } }
    // Written by both the heading callback and the fix listener; nothing is drawn until build() is
    // pushed to the map.
    val blueDot = remember { BlueDotData() }

    // Single-element arrays are cells shared with the map callbacks; writing them does not
    // recompose.
    val gesturedBeforeFix = remember { booleanArrayOf(false) }
    // Slot 0 marks a gesture that began while heading follow was on (beginFollowGesture); slot 1
    // is true while the enter animation runs (enterFollow).
    val followGesture = remember { booleanArrayOf(false, false, false) }
    val routesGesture = remember { booleanArrayOf(false) }
    val routesGestured = remember { booleanArrayOf(false) }
    val routesMovePending = remember { booleanArrayOf(false) }
    // northTrack and doubleTapCenter are kept in step through setNorthTrack.
    val northTrack = remember { booleanArrayOf(false) }
    val debugFollow = remember { booleanArrayOf(false) }
    val doubleTapCenter = remember { booleanArrayOf(false) }
    // Mirrors showSearch so ensureAnchor, called from the layout listener, knows whether the panel
    // is open.
    val anchorSearch = remember { booleanArrayOf(false) }
    val gestureStartRot = remember { floatArrayOf(0f) }
    val gestureStartCenter = remember { arrayOfNulls<LatLng>(1) }
    // NaN until the sensor reports. appliedDeg holds the rotation followStep last applied, and can
    // be NaN too.
    val headingDeg = remember { floatArrayOf(Float.NaN) }
    val appliedDeg = remember { floatArrayOf(Float.NaN) }
    // Target and settle time of the enter animation, so finishFollowGesture can measure a gesture
    // against where that animation was heading.
    val enterTarget = remember { arrayOfNulls<MapStatus>(1) }
    val enterSettlesAt = remember { longArrayOf(0L) }
    val followIssuedAt = remember { arrayOfNulls<LatLng>(1) }
    // Screen point where the user's position is pinned during follow, computed by ensureAnchor;
    // null until the view has a size.
    val pinnedAt = remember { arrayOfNulls<Point>(1) }
    // A replaceable tap action given to MapClickListener; starts as a no-op.
    val mapTapHook = remember { arrayOf<() -> Unit>({}) }
    // Where the last nearby fetch started. Setting it to null makes the next fix count as moved
    // and fetch again.
    val fetchedAt = remember { arrayOfNulls<LatLng>(1) }

    // Unlike the arrays, these are snapshot states: changing them recomposes the overlay.
    val lastLocState = remember { mutableStateOf<LatLng?>(null) }
    val didFirstFixState = remember { mutableStateOf(false) }
    val headingFollowState = remember { mutableStateOf(false) }
    val onMeState = remember { mutableStateOf(false) }
    val camAutoAtState = remember { mutableStateOf<LatLng?>(null) }
    val camAutoZoomState = remember { mutableStateOf(0f) }
    val camGesturedState = remember { mutableStateOf(false) }
    val camFollowSpentState = remember { mutableStateOf(false) }
    val mapRot = remember { mutableFloatStateOf(0f) }
    val mapOverlook = remember { mutableFloatStateOf(0f) }
    val metersPerDp = remember { mutableStateOf(0.0) }
    // True while the lifecycle is resumed; it starts true and is reset by the lifecycle observer.
    val resumed = remember { mutableStateOf(true) }

    // The state object itself is kept so ShowSearchCollector can write it from outside
    // composition.
    val showSearchState = rememberSaveable { mutableStateOf(false) }
    var showSearch by showSearchState
    // TripDraft.Saver keeps the draft across configuration changes.
    val draft = rememberSaveable(saver = TripDraft.Saver) { TripDraft() }
    var naviPlan by remember { mutableStateOf<SegmentPlan?>(null) }
    var carMode by rememberSaveable { mutableStateOf(false) }
    // Seeded from NaviPrefs; the panel writes each change back to NaviPrefs as well.
    val avoidCongestionState = remember { mutableStateOf(NaviPrefs.avoidCongestion) }
    var avoidCongestion by avoidCongestionState
    // 分段审阅:出发前的推荐分段(有备选时可切方案)、强制道路、基线、途经点与行程摘要。
    val segPlanState = remember { mutableStateOf<NavSegmentPlan?>(null) }
    val segCandsState = remember { mutableStateOf<CandidateSet?>(null) }
    val segForceState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val segBaseState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val segViaState = remember { mutableStateOf<List<AiPlanPt>>(emptyList()) }
    val segReloadingState = remember { mutableStateOf(false) }
    // The review screen is drawn only when both segPlanState and navPlanState are non-null.
    val navPlanState = remember { mutableStateOf<NavPlanState?>(null) }
    var locAsk by remember { mutableStateOf(false) }
    var settingsGuide by remember { mutableStateOf(false) }

    // The map is covered by another tab, the route detail or the navigation launcher.
    val coveredState = rememberUpdatedState(active || detailId != null || naviPlan != null)
    // Covered only by another tab, unlike coveredState, which also counts the detail and the
    // launcher.
    val rootCoveredNowState = rememberUpdatedState(active)
    val anchorLandscapeNow = rememberUpdatedState(landscape)
    // Assigned on every recomposition, without triggering one, so the slot always matches the
    // panel.
    anchorSearch[0] = showSearch

    // followStep is the only step the issuer runs; heading updates, fixes and gestures request
    // steps through it.
    val followIssuer = remember {
        FollowIssuer(HomeLocateRule.MIN_INTERVAL_MS) {
            followStep(mapView, lastLocState, headingFollowState, headingDeg, appliedDeg, pinnedAt, followIssuedAt,
                coveredState)
        }
    }
    val heading = remember {
        // Each reading updates the dot's direction. The dot is redrawn only once a first fix
        // exists, and a camera step is requested only while heading follow is on.
        DeviceHeading(context.applicationContext) { deg ->
            headingDeg[0] = deg
            blueDot.direction = deg
            if (lastLocState.value != null) runCatching { mapView.map.setMyLocationData(blueDot.build()) }
            if (headingFollowState.value) followIssuer.request()
        }
    }
    val locClient = remember {
        LocationClient(context.applicationContext).apply {
            setLocOption(LocationClientOption().apply {
                // bd09ll coordinates, a fix every 2,000 ms, GPS on and no address lookup.
                coorType = "bd09ll"; setScanSpan(2_000)
                setOpenGps(true); setIsNeedAddress(false); setIgnoreKillProcess(true)
            })
        }
    }
    // kick restarts the client (stop then start), and runCatching keeps a failing restart silent.
    val startFix = remember { StartFixResolver(scope, kick = { runCatching { locClient.stop(); locClient.start() } }) }
    // Reads meters per dp at the current zoom and keeps it only when plausible, so a bad reading
    // leaves the previous scale bar.
    val readScale: () -> Unit = remember {
        {
            val v = metersPerDpOf(mapView.map, density)
            if (plausibleMetersPerDp(mapView.map, mapView.width, density, v, null)) metersPerDp.value = v
        }
    }

    // The driver gets the user's position and hooks to fit or move the camera; routes only receive
    // it once the map has loaded.
    val driver = remember {
        BaiduHomeDriver(
            mapView, context,
            me = { lastLocState.value },
            // The one-time fit only runs while the user has not taken the camera.
            canAutoFit = { !headingFollowState.value && !camGesturedState.value },
            fit = { zoom ->
                lastLocState.value?.let { me ->
                    routesMovePending[0] = true
                    // routesMovePending is raised before the animation and is also handed to
                    // MapStatusListener.
                    runCatching {
                        mapView.map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(
                            MapStatus.Builder().target(me).zoom(zoom.toFloat()).build()))
                    }
                }
            },
            move = { lat, lon, zoom ->
                leaveFollow(headingFollowState, northTrack, doubleTapCenter, mapView, followIssuer)
                routesMovePending[0] = true
                val b = MapStatus.Builder().target(LatLng(lat, lon))
                if (zoom != null) b.zoom(zoom.toFloat())
                runCatching { mapView.map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(b.build())) }
            },
        )
    }

    // Holds every shared cell the fix path touches; it is registered with the client in its own
    // DisposableEffect below.
    val fixListener = remember {
        FixLocationListener(
            blueDot, heading, mapView, routes, startFix, context, debugFollow, gesturedBeforeFix, northTrack,
            followIssuedAt, followIssuer, lastLocState, pinnedAt, anchorSearch, anchorLandscapeNow,
            didFirstFixState, headingFollowState, headingDeg, followGesture, enterTarget, enterSettlesAt,
            onMeState, doubleTapCenter, coveredState, camAutoAtState, camAutoZoomState, camGesturedState,
            camFollowSpentState, rootCoveredNowState,
        )
    }

    // Location permission: the system prompt, then the settings guide once it is blocked.
    val locLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        val ok = res.values.any { it }
        // Read before markLocPermAsked, so wasAsked tells whether a system prompt had been shown
        // before this one.
        val wasAsked = locPermAsked(context)
        markLocPermAsked(context)
        val blocked = recordLocPermResult(context, ok)
        // startFix always gets a fresh permission snapshot, whatever the answer was.
        startFix.updatePermissions(PermSnapshot.read(context))
        if (ok) {
            // On grant the blue dot is enabled (with heading only when a sensor exists) and fixes
            // start.
            mapView.map.enableBlueDot(heading.available)
            runCatching { locClient.start() }
        } else if (LocPermPolicy.guideToSettingsAfterResult(wasAsked, blocked)) {
            settingsGuide = true
        }
    }
    val askLocation: () -> Unit = {
        when (LocPermPolicy.onLocateTap(locPermBlocked(context))) {
            LocPermPolicy.Tap.RATIONALE -> locAsk = true
            LocPermPolicy.Tap.SETTINGS -> settingsGuide = true
        }
    }
    // Confirm and dismiss both call FirstLocationAsk.markShown, so either answer counts as the
    // first ask.
    if (locAsk) LocationRationaleDialog(
        onConfirm = {
            locAsk = false
            FirstLocationAsk.markShown(context)
            locLauncher.launch(LOCATION_PERMISSIONS)
        },
        onDismiss = { locAsk = false; FirstLocationAsk.markShown(context) },
    )
    if (settingsGuide) LocationRationaleDialog(
        confirmText = "去设置",
        onConfirm = {
            settingsGuide = false
            runCatching {
                // Opens this app's system details page; the new-task flag allows a non-Activity
                // context, and runCatching absorbs a failed start.
                context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        },
        onDismiss = { settingsGuide = false },
    )
    LaunchedEffect(Unit) {
        // 首次进入:没有定位权限、也没问过时自动问一次。
        if (FirstLocationAsk.shouldAutoAsk(context)) locAsk = true
    }

    // The observer and all map listeners are set up once per lifecycle owner.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, e ->
            when (e) {
                Lifecycle.Event.ON_RESUME -> {
                    resumed.value = true
                    // A covered map stays paused on resume; the covered effect below resumes it
                    // once uncovered.
                    if (!coveredState.value) mapView.onResume()
                    heading.start()
                    // Permissions or location settings may have changed while paused, so a new
                    // snapshot is read.
                    startFix.onForeground(PermSnapshot.read(context))
                    // The client starts only with permission; without it nothing starts until the
                    // prompt grants it.
                    if (hasLocationPermission(context)) runCatching { locClient.start() }
                    // Route state stays paused while something covers the map.
                    routes.setPaused(coveredState.value)
                }
                Lifecycle.Event.ON_PAUSE -> {
                    resumed.value = false
                    mapView.onPause()
                    heading.stop()
                    startFix.onBackground()
                    // Pending follow steps are cancelled so no camera move runs while paused.
                    followIssuer.cancel()
                    routes.setPaused(true)
                }
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        val map = mapView.map
        // enableBlueDot gets heading.available, so the dot can show direction only when a sensor
        // exists.
        map.enableBlueDot(heading.available)
        // The status listener receives the gesture, follow and route cells, and both north states.
        map.setOnMapStatusChangeListener(
            MapStatusListener(
                gesturedBeforeFix, followGesture, routesGesture, routesGestured, routes, camGesturedState,
                didFirstFixState, northTrack, mapView, gestureStartRot, gestureStartCenter, followIssuer,
                headingFollowState, readScale, coveredState, mapRot, mapOverlook, routesMovePending, context,
                headingDeg, enterTarget, enterSettlesAt, doubleTapCenter, lastLocState, onMeState,
            ),
        )
        map.setOnMapClickListener(MapClickListener(mapTapHook, routes))
        // Returns true (consumed) only for markers the driver knows, after passing their action to
        // routes; other markers return false and are left to the SDK.
        map.setOnMarkerClickListener { m -> driver.actionOf(m)?.let { routes.tapped(it); true } ?: false }
        // readScale needs a loaded map, and routes get the driver only from this point on.
        map.setOnMapLoadedCallback {
            readScale()
            routes.driver = driver
        }
        // Any layout change of the map view, such as a resize or rotation, recomputes the follow
        // anchor.
        val anchorOnLayout = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            ensureAnchor(pinnedAt, mapView, context, anchorSearch, anchorLandscapeNow)
        }
        mapView.addOnLayoutChangeListener(anchorOnLayout)
        // The disposer receives everything set up above, so leaving the composition undoes it
        // together.
        MapViewDisposer(lifecycleOwner, obs, locClient, heading, mapView, anchorOnLayout)
    }
    DisposableEffect(locClient) {
        // The listener is registered once per client and removed by LocationDisposer.
        locClient.registerLocationListener(fixListener)
        LocationDisposer(locClient, fixListener)
    }
    // FollowCanceller is run on dispose with the issuer.
    DisposableEffect(followIssuer) { FollowCanceller(followIssuer) }
    // 系统定位开关变化:回读权限快照交给起点定位。
    DisposableEffect(Unit) {
        // Registered as not exported, for PROVIDERS_CHANGED broadcasts.
        val rx = PermissionReceiver(startFix, context)
        ContextCompat.registerReceiver(context, rx, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        // ReceiverUnregister gets the effect scope together with the receiver.
        ReceiverUnregister(this, context, rx)
    }
    // 调试缩放广播(extra "z")。
    DisposableEffect(Unit) {
        // The debug zoom receiver can change the camera and the route gesture cells.
        val rx = ZoomBroadcastReceiver(routesGesture, routesGestured, routes, camGesturedState, mapView)
        ContextCompat.registerReceiver(context, rx, IntentFilter(ZOOM_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
        ReceiverDisposer(context, rx)
    }
    // snapshotFlow emits the current value first; the collector's ref is seeded with the value at
    // launch so each emission can be compared with the last known one.
    LaunchedEffect(startFix) {
        snapshotFlow { NetworkState.connected }
            .collect(NetworkRestoreCollector(Ref.BooleanRef().apply { element = NetworkState.connected }, startFix))
    }
    // Same seeding as above, for the collector that can change showSearch on connectivity changes.
    LaunchedEffect(Unit) {
        snapshotFlow { NetworkState.connected }
            .collect(ShowSearchCollector(Ref.BooleanRef().apply { element = NetworkState.connected }, context, showSearchState))
    }

    // Covering pages pause the map view and the route state; uncovering brings them back.
    val covered = coveredState.value
    // Routes pause when covered or not resumed, and the map resumes only when both are clear.
    // Trace: a detail opens (covered), so both pause; it closes while the app is in the
    // background, so resumed is false and both wait for ON_RESUME.
    LaunchedEffect(covered) {
        routes.setPaused(covered || !resumed.value)
        if (covered) mapView.onPause() else if (resumed.value) mapView.onResume()
    }
    // While recording, HomeNearby is hidden (see routes.recordingActive below).
    LaunchedEffect(trackRecordOpen) { routes.setRecording(trackRecordOpen) }
    // The start row locates only while the panel is open.
    LaunchedEffect(showSearch) { startFix.active = showSearch }

    // Nearby routes at my position: a new place fetches at once, the same place only after an
    // empty-result cooldown.
    LaunchedEffect(lastLocState.value, covered) {
        // Keyed on the fix and covered: each new fix or uncovering re-runs the checks below.
        val here = lastLocState.value ?: return@LaunchedEffect
        // No fetch while covered or while SessionGate.banned is set.
        if (covered || SessionGate.banned) return@LaunchedEffect
        val at = fetchedAt[0]
        // The first fetch always counts as moved; later ones ask NearbyPolicy whether the distance
        // from the last fetch point is large enough.
        val moved = at == null || NearbyPolicy.moved(at.latitude, at.longitude, here.latitude, here.longitude)
        // Once the user moved the shown area away, fixes no longer pull it back.
        if (at != null && !routes.fromMe && !moved) return@LaunchedEffect
        // NearbyPolicy.due decides whether to fetch now, from the moved flag, whether routes are
        // shown, and when an empty result last arrived.
        if (!NearbyPolicy.due(moved, routes.routes.isNotEmpty(), routes.emptyAtMs, SystemClock.elapsedRealtime())) {
            return@LaunchedEffect
        }
        // Stored before the request starts, so later fixes compare against this point even while
        // it is in flight.
        fetchedAt[0] = here
        routes.beginFromMe(here)
        // Launched in the screen scope and not the effect, so a new fix restarting the effect does
        // not cancel this request.
        scope.launch {
            runCatching { Api.service.nearbyRoutes(here.latitude, here.longitude, HomeRoutesRule.FETCH_LIMIT) }
                .onFailure { if (it is CancellationException) throw it }
                .onSuccess { routes.gotFromMe(it.items, here) }
                .onFailure { routes.failedFromMe(NearbyPolicy.dropOnFailure(moved && at != null)) }
        }
    }

    // Weather is only fetched for the current fix while the map is visible.
    val weather = rememberHomeWeather(lastLocState.value, visible = !covered)

    Box(Modifier.fillMaxSize()) {
        // Hosts the remembered map view; the factory returns the same instance and does not create
        // one.
        AndroidView({ mapView }, Modifier.fillMaxSize())

        // The overlay geometry tells the route state where bubbles may go.
        val topBox = remember { mutableStateOf(Rect.Zero) }
        val rightBox = remember { mutableStateOf(Rect.Zero) }
        val bottomBox = remember { mutableStateOf(Rect.Zero) }
        val mapBox = remember { mutableStateOf(Rect.Zero) }
        LaunchedEffect(topBox.value, rightBox.value, bottomBox.value, mapBox.value) {
            val m = mapBox.value
            // Skips until the map box has been measured.
            if (m.height <= 0f) return@LaunchedEffect
            fun dp(r: Rect) = HomeRoutesRule.Box(r.left / density, r.top / density, r.right / density, r.bottom / density)
            // The free area spans the full width, from under the search bar down to the top of the
            // bottom column, or to the map bottom when that column has no height. Example at
            // density 3: top bottom 180px and bottom top 1800px give 60dp to 600dp.
            val free = HomeRoutesRule.Box(0f, topBox.value.bottom / density, m.width / density,
                (if (bottomBox.value.height > 0f) bottomBox.value.top else m.bottom) / density)
            routes.updateLayout(listOf(dp(topBox.value), dp(rightBox.value), dp(bottomBox.value)), free, dp(m))
        }
        // An empty full-size box used only to measure the map area.
        Box(Modifier.fillMaxSize().onGloballyPositioned { mapBox.value = it.boundsInParent() })

        // ── Top: the search entry ──
        if (!showSearch) {
            // The collapsed search entry; tapping it opens the 去哪儿 panel, which replaces it.
            Surface(
                onClick = { showSearch = true },
                modifier = Modifier.statusBarsPadding().padding(horizontal = HomeGrid.SIDE, vertical = 10.dp)
                    .then(if (landscape) Modifier.width(HomeLandscape.PANEL_W) else Modifier.fillMaxWidth())
                    .height(if (landscape) HomeLandscape.SEARCH_H else 48.dp)
                    .onGloballyPositioned { topBox.value = it.boundsInParent() },
                shape = RoundedCornerShape(24.dp),
                color = AppColors.card,
                shadowElevation = 4.dp,
            ) {
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    ComposableSingletonsMapScreen.searchIcon()
                    Spacer(Modifier.size(8.dp))
                    ComposableSingletonsMapScreen.whereToHint(this)
                }
            }
        }

        // ── Right column: north key, locate key, weather ──
        Column(
            Modifier.align(Alignment.BottomEnd)
                .padding(end = HomeGrid.SIDE, bottom = if (landscape) HomeLandscape.RIGHT_BOTTOM else HomeRouteCardSize.HEIGHT + 64.dp)
                .onGloballyPositioned { rightBox.value = it.boundsInParent() },
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // Resetting north first leaves follow, then animates rotation and overlook to zero
            // while keeping the current target and zoom.
            HomeNorthKey(mapRot, mapOverlook) {
                leaveFollow(headingFollowState, northTrack, doubleTapCenter, mapView, followIssuer)
                runCatching {
                    val s = mapView.map.mapStatus
                    mapView.map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(
                        MapStatus.Builder(s).rotate(0f).overlook(0f).build()), HomeNorth.RESET_MS)
                }
            }
            // following shows the follow state, compact is on when the map is centred on the user,
            // and shown hides the key when no heading sensor exists.
            LocateKey(following = headingFollowState.value, compact = onMeState.value, shown = heading.available) {
                // Without permission, a tap only runs the permission flow.
                if (!hasLocationPermission(context)) { askLocation(); return@LocateKey }
                locateTapped(
                    mapView, context, density, heading, followIssuer, headingDeg, followGesture, enterTarget,
                    enterSettlesAt, followIssuedAt, lastLocState, pinnedAt, anchorSearch, anchorLandscapeNow,
                    headingFollowState, onMeState, northTrack, doubleTapCenter, coveredState,
                )
            }
            // 随便溜溜:打开轨迹记录页。
            MapChipSurface(Modifier.clickable(onClick = onOpenTrackRecord)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ComposableSingletonsMapScreen.bikeIcon()
                    Spacer(Modifier.size(4.dp))
                    ComposableSingletonsMapScreen.wanderLabel(this)
                }
            }
            // The chip is drawn only when weather data exists.
            if (weather != null) WeatherChip(weather)
        }

        // ── Bottom: scale, notice and the nearby cards ──
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth()
                .onGloballyPositioned { bottomBox.value = it.boundsInParent() },
        ) {
            Row(Modifier.padding(horizontal = HomeGrid.SIDE), verticalAlignment = Alignment.Bottom) {
                MapScaleBar(metersPerDp.value)
                Spacer(Modifier.weight(1f))
                // homeNoticeShown decides from the build's distribution channel and a remote flag.
                if (homeNoticeShown(BuildConfig.DIST_CHANNEL, RemoteConfig.mapNoticeOnStoreHome)) {
                    MapApprovalNotice(RemoteConfig.mapApprovalNotice, Modifier.width(200.dp))
                }
            }
            if (!routes.recordingActive) {
                HomeNearby(
                    routes, startFix, lastLocState.value != null, askLocation,
                    retry = { if (!routes.retryAtCenter()) { fetchedAt[0] = null; startFix.retry() } },
                    backToMe = {
                        lastLocState.value?.let { me ->
                            fetchedAt[0] = null
                            routes.allowRefit()
                            driver.move(me.latitude, me.longitude, null)
                        }
                    },
                    onSelectDiscover = onSelectDiscover, onSelectCreate = onSelectCreate,
                )
            }
        }

        // ── The 去哪儿 panel ──
        if (showSearch) {
            // Back closes the panel instead of leaving the tab.
            WtBackHandler(enabled = true, onBack = { showSearch = false })
            // In landscape the panel takes a fixed side width; imePadding keeps its content above
            // the keyboard.
            Surface(
                Modifier.then(if (landscape) Modifier.width(HomeLandscape.SIDE_PANEL_W) else Modifier)
                    .fillMaxSize().statusBarsPadding().imePadding(),
                color = AppColors.card,
            ) {
                DestinationPanel(
                    draft = draft,
                    onToggleExpand = { showSearch = false },
                    onPick = { lat, lon, name -> fillSlot(draft, AiPlanPt(lat, lon, name)) },
                    startModel = startFix.rowModel,
                    onStartAction = { a -> startAction(a, context, startFix, askLocation) },
                    avoidCongestion = avoidCongestion,
                    onAvoidCongestionChange = { avoidCongestion = it; NaviPrefs.avoidCongestion = it },
                    carMode = carMode,
                    onCarModeChange = { carMode = it },
                    startCaptioning = startFix.active && startFix.fix == null,
                    loggedIn = ProfileStore.isLoggedIn(),
                    engine = NaviEngine.motoEngine,
                    originVeto = null,
                    onNeedLogin = onOpenLogin,
                    onGo = { end ->
                        scope.launch {
                            // A hand-picked start wins; otherwise this suspends until the
                            // start-fix round ends. A null result stops with a toast.
                            val start = draft.start ?: startFix.awaitRoundResult()?.asOrigin()
                            if (start == null) {
                                Toast.makeText(context, StartFixText.STALLED, Toast.LENGTH_SHORT).show()
                                return@launch
                            }
                            // toList copies the vias, so edits to the draft after this point do
                            // not change the trip.
                            val vias = draft.vias.toList()
                            // Signed in, the trip is planned in segments first and reviewed;
                            // otherwise (or when no plan comes back) the launcher runs it whole.
                            val sp = NavPlanner.segmentPlan(start, end, vias, avoidCongestion = avoidCongestion,
                                quiet401 = true, candidates = true).plan?.takeIf { it.legs.isNotEmpty() }
                            if (sp != null) {
                                // CandidateSet.from may return null; the base roads then come from
                                // SegForce.roads on the plan itself.
                                val cands = CandidateSet.from(sp)
                                segCandsState.value = cands
                                segBaseState.value = cands?.selectedBase ?: SegForce.roads(sp)
                                segViaState.value = vias
                                // Shows the selected candidate (or the plan itself) with no user
                                // forces, and returns so the whole-trip launcher is skipped.
                                mapScreenApplySeg(mapView, { leaveFollow(headingFollowState, northTrack, doubleTapCenter, mapView, followIssuer) },
                                    segCandsState, segPlanState, segForceState, navPlanState, cands?.selected ?: sp,
                                    SegForce.adopted(sp, emptyMap()), cands?.selectedId, start, end)
                                return@launch
                            }
                            // Fallback whole trip: points are the vias followed by the end, with
                            // one RoadType.ANY per leg. For two vias, points are v1, v2, end and
                            // types are three ANY.
                            naviPlan = SegmentPlan.entry(start, end, ENTRY_NOTE, avoidCongestion).copy(
                                points = vias + end,
                                types = List(vias.size + 1) { RoadType.ANY },
                                userCarMode = carMode,
                                keyVia = vias,
                            )
                        }
                    },
                    onCancel = { showSearch = false },
                )
            }
        }
        // ── Route detail over the map ──
        detailId?.let { id ->
            WtBackHandler(enabled = true, onBack = { detailId = null })
            // The detail covers the map with an opaque background; detailId also counts toward
            // coveredState.
            Box(Modifier.fillMaxSize().background(AppColors.bg)) {
                RouteDetailScreen(routeId = id, onBack = { detailId = null }, onNeedLogin = onOpenLogin)
            }
        }

        // ── 分段审阅:逐段换高速 / 国道、恢复推荐、切备选方案,再开始导航 ──
        val review = segPlanState.value
        // The review shows only when a plan and its trip summary both exist.
        val trip = navPlanState.value
        if (review != null && trip != null) {
            // f0 is the trip's start, or the destination itself when fromPt is null; t0 is always
            // the destination.
            val f0 = trip.fromPt ?: AiPlanPt(trip.destLat, trip.destLon, trip.destName)
            val t0 = AiPlanPt(trip.destLat, trip.destLon, trip.destName)
            // Framing leaves follow first, so a follow step does not override the framing
            // animation.
            val frame = { leaveFollow(headingFollowState, northTrack, doubleTapCenter, mapView, followIssuer) }
            SegmentReviewScreen(
                plan = review,
                loading = segReloadingState.value,
                onForce = { seq, express ->
                    if (!segReloadingState.value) {
                        segReloadingState.value = true
                        scope.launch {
                            mapScreenReviewRetoggle(review, f0, t0, seq, express, segCandsState.value?.selectedId, context,
                                segForceState, segCandsState, segBaseState, segViaState, avoidCongestionState,
                                segReloadingState, mapView, frame, segPlanState, navPlanState)
                        }
                    }
                },
                onStart = {
                    naviPlan = SegmentPlan.fromSegmentPlan(f0, t0, review, segForceState.value, avoidCongestion)
                        .copy(userCarMode = carMode, keyVia = segViaState.value)
                    segPlanState.value = null
                },
                onCancel = { segPlanState.value = null; navPlanState.value = null },
                onResetForce = if (segForceState.value.isEmpty()) null else {
                    {
                        if (!segReloadingState.value) {
                            segReloadingState.value = true
                            scope.launch {
                                restoreReviewPlan(review, f0, t0, segCandsState.value?.selectedId, context, segViaState,
                                    avoidCongestionState, segReloadingState, mapView, frame, segCandsState, segPlanState,
                                    segForceState, navPlanState)
                            }
                        }
                    }
                },
                candidates = segCandsState.value,
                onSelectCandidate = { id ->
                    segCandsState.value?.select(id)?.let { c ->
                        segCandsState.value = c
                        segBaseState.value = c.selectedBase
                        mapScreenApplySeg(mapView, frame, segCandsState, segPlanState, segForceState, navPlanState,
                            c.selected, c.selectedForce, c.selectedId, f0, t0)
                    }
                },
            )
        }

        // The launcher closes the panel and clears the draft once navigation starts; finishing
        // clears naviPlan, which uncovers the map.
        naviPlan?.let { p ->
            NaviLauncher(p, onStarted = { showSearch = false; draft.clear() }, onDone = { naviPlan = null })
        }
    }
}

/** 「去哪儿」出发走入口分段,一整段起步。 */
private const val ENTRY_NOTE = "从当前位置出发,一整段导航到终点"

/** 调试缩放广播的 action。 */
private val ZOOM_ACTION = "${BuildConfig.APPLICATION_ID}.HOME_ZOOM"


/** 把选中的地点填进草稿当前槽位：起点填完转终点，途经点至多 3 个。 */
private fun fillSlot(draft: TripDraft, pt: AiPlanPt) {
    // START moves the slot on to END; a via is added only below MAX_USER_VIA, but the slot moves
    // to END either way. Example: with the limit already reached, a fourth via is not added and
    // the next pick fills the end.
    when (draft.slot) {
        TripSlot.START -> { draft.start = pt; draft.slot = TripSlot.END }
        TripSlot.VIA -> { if (draft.vias.size < MAX_USER_VIA) draft.vias.add(pt); draft.slot = TripSlot.END }
        TripSlot.END -> draft.end = pt
    }
}

/** 起点行的修复动作：授权、去设置、重试。 */
private fun startAction(a: StartFixAction, context: Context, startFix: StartFixResolver, askLocation: () -> Unit) {
    when (a) {
        // Each action maps to one step: the permission flow, app settings, location settings or a
        // new fix attempt.
        StartFixAction.GRANT -> askLocation()
        StartFixAction.SETTINGS_APP -> runCatching {
            context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // Opens the system location settings; runCatching absorbs a failed start.
        StartFixAction.SETTINGS_LOCATION -> runCatching {
            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        StartFixAction.RETRY -> startFix.retry()
    }
}

/** 附近路线区：有卡片时显示计数胶囊 + 卡片轮播，否则按 [NearbyEmpty] 给出占位与下一步。 */
@Composable
private fun HomeNearby(
    routes: HomeRoutesState,
    startFix: StartFixResolver,
    hasFix: Boolean,
    askLocation: () -> Unit,
    retry: () -> Unit,
    backToMe: () -> Unit,
    onSelectDiscover: () -> Unit,
    onSelectCreate: () -> Unit,
) {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        // Cards take priority; return@Column skips the empty-state logic entirely.
        if (routes.cards.isNotEmpty()) {
            HomeCardsCapsule(HomeRoutesRule.cardsLabel(routes.fromMe, routes.cards.size),
                Modifier.padding(start = HomeRouteCardSize.SIDE))
            HomeCardRow(routes.cards, routes.selectedId, onSettled = routes::cardSettled, onTap = routes::cardTapped)
            return@Column
        }
        // The empty reason is computed from live permission, the stored asked flag, the fix and
        // the stalled state.
        val empty = nearbyEmpty(routes, hasLocationPermission(context), locPermAsked(context), hasFix, startFix.stalled)
        val mod = Modifier.padding(horizontal = HomeRouteCardSize.SIDE, vertical = 6.dp)
        // Loading wins over any reason. LOCATING shows only a placeholder with no buttons.
        when {
            routes.loading -> HomeCardPlaceholder(HOME_LOADING_TEXT, mod)
            empty == NearbyEmpty.LOCATING -> HomeCardPlaceholder(HOME_LOCATING_TEXT, mod)
            else -> HomeEmptyCard(empty, mod) {
                when (empty) {
                    NearbyEmpty.NOT_DETERMINED, NearbyEmpty.DENIED ->
                        OutlinedButton(onClick = askLocation, content = ComposableSingletonsMapScreen.enableLocationLabel)
                    NearbyEmpty.LOCATING_STALLED, NearbyEmpty.FAILED ->
                        OutlinedButton(onClick = retry, content = ComposableSingletonsMapScreen.retryLabel)
                    else -> {
                        // Only NONE_HERE offers going back to the user's position, ahead of the
                        // discover and create buttons.
                        if (empty == NearbyEmpty.NONE_HERE) {
                            OutlinedButton(onClick = backToMe, content = ComposableSingletonsMapScreen.backToMeLabel)
                            Spacer(Modifier.size(8.dp))
                        }
                        OutlinedButton(onClick = onSelectDiscover, content = ComposableSingletonsMapScreen.goDiscoverLabel)
                        Spacer(Modifier.size(8.dp))
                        OutlinedButton(onClick = onSelectCreate, content = ComposableSingletonsMapScreen.createOwnLabel)
                    }
                }
            }
        }
    }
}

/** 附近列表为空的原因：权限 → 定位 → 搜索结果。 */
internal fun nearbyEmpty(
    routes: HomeRoutesState, permitted: Boolean, asked: Boolean, hasFix: Boolean, stalled: Boolean,
): NearbyEmpty = when {
    // Checked in order: permission, then fetch failure, then fix, then where the list came from.
    // Example: permitted, not failed, with a fix but fromMe false, gives NONE_HERE.
    !permitted -> if (asked) NearbyEmpty.DENIED else NearbyEmpty.NOT_DETERMINED
    routes.failed -> NearbyEmpty.FAILED
    !hasFix -> if (stalled) NearbyEmpty.LOCATING_STALLED else NearbyEmpty.LOCATING
    routes.fromMe -> NearbyEmpty.NONE
    else -> NearbyEmpty.NONE_HERE
}

/** 空卡：与路线卡同高的卡面，说明一行 + 动作按钮。 */
@Composable
private fun HomeEmptyCard(empty: NearbyEmpty, modifier: Modifier, actions: @Composable RowScope.() -> Unit) {
    Surface(
        modifier = modifier.fillMaxWidth().height(HomeRouteCardSize.HEIGHT),
        shape = RoundedCornerShape(16.dp),
        color = AppColors.card,
        shadowElevation = 4.dp,
    ) {
        // SpaceBetween keeps the text at the top and the buttons at the bottom of the fixed-height
        // card.
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.SpaceBetween) {
            when (empty) {
                NearbyEmpty.NOT_DETERMINED, NearbyEmpty.DENIED -> ComposableSingletonsMapScreen.emptyLocationOff()
                NearbyEmpty.LOCATING_STALLED -> ComposableSingletonsMapScreen.emptyLocatingStalled()
                NearbyEmpty.FAILED -> ComposableSingletonsMapScreen.emptyLoadFailed()
                NearbyEmpty.NONE_HERE -> ComposableSingletonsMapScreen.emptyNoneHere()
                else -> ComposableSingletonsMapScreen.emptyNoneNearby()
            }
            Row(verticalAlignment = Alignment.CenterVertically, content = actions)
        }
    }
}


// ── 定位键与朝向跟随(FixLocationListener / MapStatusListener 共用) ──

/** 把「本人」钉在屏幕上的锚点：竖屏取地图中心，横屏取面板与按钮列之间的中点。 */
internal fun ensureAnchor(
    pinnedAt: Array<Point?>,
    mapView: TextureMapView,
    context: Context,
    anchorSearch: BooleanArray,
    anchorLandscapeNow: State<Boolean>,
) {
    val w = mapView.width
    val h = mapView.height
    // Nothing is computed before the view has a size, so pinnedAt stays as it was.
    if (w <= 0 || h <= 0) return
    val density = context.resources.displayMetrics.density
    // Landscape converts the width to dp, gets the anchor x from HomeLandscape given whether the
    // panel is open, and converts back to pixels. Portrait uses the centre: a 1080px width gives x
    // 540.
    val x = if (anchorLandscapeNow.value) {
        (HomeLandscape.anchorXDp(w / density, anchorSearch[0], controlsOnStart = false) * density).toInt()
    } else w / 2
    // x is clamped to the view; y is always the vertical centre.
    val p = Point(x.coerceIn(0, w), h / 2)
    // Written only on change, and Point compares by value.
    if (pinnedAt[0] != p) pinnedAt[0] = p
}

/** 跟随的一步：相机移到本人位置，跟随朝向时按航向旋转、俯视归零。返回是否发出。 */
private fun followStep(
    mapView: TextureMapView,
    lastLocState: State<LatLng?>,
    headingFollowState: State<Boolean>,
    headingDeg: FloatArray,
    appliedDeg: FloatArray,
    pinnedAt: Array<Point?>,
    followIssuedAt: Array<LatLng?>,
    coveredState: State<Boolean>,
): Boolean {
    // No step without a fix, while covered or before the map has a status; each returns false.
    val here = lastLocState.value ?: return false
    if (coveredState.value) return false
    val ms = mapView.map.mapStatus ?: return false
    // Starting from the current status keeps zoom and, outside heading follow, rotation.
    val b = MapStatus.Builder(ms).target(here)
    if (headingFollowState.value) {
        // stepTurn works from the latest heading and the last applied angle. The result is stored
        // even when NaN, but rotation is applied only for a real angle.
        val turn = HomeLocateRule.stepTurn(headingDeg[0], appliedDeg[0])
        appliedDeg[0] = turn.deg
        if (!turn.deg.isNaN()) b.rotate(BaiduRotation.rotateFor(turn.deg))
        b.overlook(0f)
    }
    // targetScreen places the user at the anchor instead of the screen centre.
    pinnedAt[0]?.let { b.targetScreen(it) }
    // true only if the animate call did not throw; followIssuedAt is updated only then.
    return runCatching {
        mapView.map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(b.build()), HomeLocateRule.STEP_MS)
        followIssuedAt[0] = here
    }.isSuccess
}

/** 进入朝向跟随：缩放不低于 [HomeLocateRule.FOLLOW_MIN_ZOOM]，按当前航向转好，随后由 [followIssuer] 逐步跟随。 */
internal fun enterFollow(
    mapView: TextureMapView,
    headingDeg: FloatArray,
    followGesture: BooleanArray,
    context: Context,
    followIssuer: FollowIssuer,
    enterTarget: Array<MapStatus?>,
    enterSettlesAt: LongArray,
    followIssuedAt: Array<LatLng?>,
    lastLocState: State<LatLng?>,
    pinnedAt: Array<Point?>,
    anchorSearch: BooleanArray,
    anchorLandscapeNow: State<Boolean>,
    headingFollowState: MutableState<Boolean>,
    onMeState: MutableState<Boolean>,
    northTrack: BooleanArray,
    doubleTapCenter: BooleanArray,
    coveredState: State<Boolean>,
    reason: String,
    zoom: Float? = null,
) {
    val here = lastLocState.value ?: return
    // The anchor is refreshed first, so targetScreen uses the current layout.
    ensureAnchor(pinnedAt, mapView, context, anchorSearch, anchorLandscapeNow)
    val ms = mapView.map.mapStatus
    // Zoom comes from the argument, else the current zoom, else FOLLOW_MIN_ZOOM, and goes through
    // HomeLocateRule.enterZoom.
    val b = (if (ms != null) MapStatus.Builder(ms) else MapStatus.Builder())
        .target(here)
        .zoom(HomeLocateRule.enterZoom(zoom ?: ms?.zoom ?: HomeLocateRule.FOLLOW_MIN_ZOOM))
        .overlook(0f)
    // Without a heading reading, the current rotation is kept.
    if (!headingDeg[0].isNaN()) b.rotate(BaiduRotation.rotateFor(headingDeg[0]))
    pinnedAt[0]?.let { b.targetScreen(it) }
    val target = b.build()
    // The follow state is set even when covered; only the camera work below is skipped.
    headingFollowState.value = true
    onMeState.value = true
    setNorthTrack(northTrack, doubleTapCenter, headingFollowState, mapView, false)
    NaviDebug.note("locate follow enter $reason")
    if (coveredState.value) return
    // The enter animation is SDK-authored: its settle is not a user gesture.
    enterTarget[0] = target
    enterSettlesAt[0] = SystemClock.uptimeMillis() + HomeLocateRule.ENTER_MS
    // followGesture slot 1 stays true for the animation plus 50ms, set before the animation
    // starts.
    followGesture[1] = true
    runCatching { mapView.map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(target), HomeLocateRule.ENTER_MS) }
    followIssuedAt[0] = here
    // Tells the issuer that a camera move of ENTER_MS was just issued.
    followIssuer.noteIssued(HomeLocateRule.ENTER_MS.toLong())
    mapView.postDelayed({ followGesture[1] = false }, HomeLocateRule.ENTER_MS + 50L)
}

/** 退出朝向跟随（地图保持当前角度）。 */
private fun leaveFollow(
    headingFollowState: MutableState<Boolean>,
    northTrack: BooleanArray,
    doubleTapCenter: BooleanArray,
    mapView: TextureMapView,
    followIssuer: FollowIssuer,
) {
    // Cancelled first, so no queued step rotates the map after follow ends.
    followIssuer.cancel()
    // Logged only when follow was actually on.
    if (headingFollowState.value) NaviDebug.note("locate follow exit")
    headingFollowState.value = false
    setNorthTrack(northTrack, doubleTapCenter, headingFollowState, mapView, false)
}

/** 北朝上跟踪开关：同时决定双击是否以屏幕中心缩放。 */
internal fun setNorthTrack(
    northTrack: BooleanArray,
    doubleTapCenter: BooleanArray,
    headingFollowState: State<Boolean>,
    mapView: TextureMapView,
    on: Boolean,
) {
    northTrack[0] = on
    // HomeLocateRule decides the double-tap mode from follow and north tracking.
    val center = HomeLocateRule.doubleTapZoomsAtCenter(headingFollowState.value, on)
    // The SDK is touched only when the mode changes; doubleTapCenter caches the last value set.
    if (center == doubleTapCenter[0]) return
    doubleTapCenter[0] = center
    runCatching { mapView.map.uiSettings.setEnlargeCenterWithDoubleClickEnable(center) }
}

/** 地图中心离本人点多远（dp）；无定位或投影不可用时为 null。 */
private fun centerDistDp(mapView: TextureMapView, here: LatLng?, density: Float): Float? {
    here ?: return null
    if (mapView.width <= 0 || mapView.height <= 0) return null
    val p = runCatching { mapView.map.projection?.toScreenLocation(here) }.getOrNull() ?: return null
    // Distance in pixels from the view centre, divided by density. Example: point (600, 900) in a
    // 1080 by 1800 view at density 3 gives 60px, so 20dp.
    return hypot((p.x - mapView.width / 2f).toDouble(), (p.y - mapView.height / 2f).toDouble()).toFloat() / density
}

/** 重判「地图是否点在本人身上」；离开了就停止北朝上跟踪。 */
internal fun noteOnMe(
    northTrack: BooleanArray,
    lastLocState: State<LatLng?>,
    mapView: TextureMapView,
    context: Context,
    headingFollowState: State<Boolean>,
    onMeState: MutableState<Boolean>,
) {
    val d = centerDistDp(mapView, lastLocState.value, context.resources.displayMetrics.density)
    // Heading follow always counts as on the user; otherwise within CENTERED_DP of the centre
    // does. An unknown distance counts as off.
    val on = headingFollowState.value || (d != null && d <= HomeLocateRule.CENTERED_DP)
    if (onMeState.value != on) onMeState.value = on
    // Leaving the user also ends north tracking.
    if (!on) northTrack[0] = false
}

/** 记下当前旋转与俯视角，供「回到正北」键判断。 */
internal fun noteNorth(mapRot: MutableFloatState, mapOverlook: MutableFloatState, status: MapStatus?) {
    // A null status leaves the last angles as they were.
    status ?: return
    mapRot.floatValue = status.rotate
    mapOverlook.floatValue = status.overlook
}

/** 手势开始：跟随中先停下逐步跟随，记下起始角度与中心，留待松手时判断去留。 */
internal fun beginFollowGesture(
    northTrack: BooleanArray,
    followGesture: BooleanArray,
    mapView: TextureMapView,
    gestureStartRot: FloatArray,
    gestureStartCenter: Array<LatLng?>,
    followIssuer: FollowIssuer,
    headingFollowState: State<Boolean>,
    status: MapStatus?,
) {
    // A drag always ends north tracking; only heading follow may survive a small gesture.
    northTrack[0] = false
    // Remembers whether the gesture began during heading follow; if not, nothing else is recorded.
    followGesture[0] = headingFollowState.value
    if (!followGesture[0]) return
    // Steps are stopped so they do not fight the user's fingers.
    followIssuer.cancel()
    // Falls back to the live status when the callback gave none.
    val s = status ?: mapView.map.mapStatus
    gestureStartRot[0] = s?.rotate ?: 0f
    gestureStartCenter[0] = s?.target
}

/** 手势结束：转角与本人漂移都很小则留在跟随并重新对准，否则退出跟随。 */
internal fun finishFollowGesture(
    followGesture: BooleanArray,
    mapView: TextureMapView,
    gestureStartRot: FloatArray,
    gestureStartCenter: Array<LatLng?>,
    followIssuer: FollowIssuer,
    context: Context,
    headingFollowState: MutableState<Boolean>,
    headingDeg: FloatArray,
    enterTarget: Array<MapStatus?>,
    enterSettlesAt: LongArray,
    northTrack: BooleanArray,
    doubleTapCenter: BooleanArray,
    lastLocState: State<LatLng?>,
    onMeState: MutableState<Boolean>,
) {
    // Slot 0 is cleared whatever the outcome.
    followGesture[0] = false
    if (!headingFollowState.value) return
    val s = mapView.map.mapStatus
    // A gesture that cut into the enter animation is measured against where that animation was
    // heading.
    val baseRot = if (SystemClock.uptimeMillis() < enterSettlesAt[0]) enterTarget[0]?.rotate ?: gestureStartRot[0]
    else gestureStartRot[0]
    // Without a current status the delta is zero; HomeNorth.normalize handles the wrap-around of
    // the difference.
    val dRot = HomeNorth.normalize((s?.rotate ?: baseRot) - baseRot)
    val density = context.resources.displayMetrics.density
    val from = gestureStartCenter[0]
    // Drift is how far the gesture-start centre moved on screen, measured in dp with the current
    // projection; it is zero when any point cannot be projected.
    val drift = if (from != null && s?.target != null) {
        val a = runCatching { mapView.map.projection?.toScreenLocation(from) }.getOrNull()
        val b = runCatching { mapView.map.projection?.toScreenLocation(s.target) }.getOrNull()
        if (a != null && b != null) hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble()).toFloat() / density else 0f
    } else 0f
    // A small turn and drift keep follow and request a step to re-aim.
    if (HomeLocateRule.keepFollowingAfterGesture(dRot, drift)) {
        followIssuer.request()
        return
    }
    NaviDebug.note("locate follow exit gesture rot=$dRot drift=$drift heading=${headingDeg[0]}")
    headingFollowState.value = false
    setNorthTrack(northTrack, doubleTapCenter, headingFollowState, mapView, false)
    // Otherwise follow ends, north tracking goes off, and the on-me state is checked again.
    noteOnMe(northTrack, lastLocState, mapView, context, headingFollowState, onMeState)
}

/** 定位键点按：按 [HomeLocateRule.tap] 分流到回到本人、进入或退出跟随。 */
private fun locateTapped(
    mapView: TextureMapView,
    context: Context,
    density: Float,
    heading: DeviceHeading,
    followIssuer: FollowIssuer,
    headingDeg: FloatArray,
    followGesture: BooleanArray,
    enterTarget: Array<MapStatus?>,
    enterSettlesAt: LongArray,
    followIssuedAt: Array<LatLng?>,
    lastLocState: State<LatLng?>,
    pinnedAt: Array<Point?>,
    anchorSearch: BooleanArray,
    anchorLandscapeNow: State<Boolean>,
    headingFollowState: MutableState<Boolean>,
    onMeState: MutableState<Boolean>,
    northTrack: BooleanArray,
    doubleTapCenter: BooleanArray,
    coveredState: State<Boolean>,
) {
    val here = lastLocState.value
    // HomeLocateRule.tap decides from follow state, fix, centre distance, sensor availability and
    // north tracking.
    when (HomeLocateRule.tap(headingFollowState.value, here != null, centerDistDp(mapView, here, density),
        heading.available, northTrack[0])) {
        HomeLocateRule.Tap.NO_FIX -> Toast.makeText(context, StartFixText.LOCATING, Toast.LENGTH_SHORT).show()
        HomeLocateRule.Tap.NO_HEADING -> Toast.makeText(context, HomeLocateRule.NO_HEADING_TOAST, Toast.LENGTH_SHORT).show()
        // Pans to the user at zoom 18.5, north-up and flat, then turns north tracking on.
        HomeLocateRule.Tap.PAN -> {
            here ?: return
            runCatching {
                mapView.map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(
                    MapStatus.Builder().target(here).zoom(18.5f).rotate(0f).overlook(0f).build()))
            }
            onMeState.value = true
            setNorthTrack(northTrack, doubleTapCenter, headingFollowState, mapView, true)
        }
        HomeLocateRule.Tap.ENTER -> {
            // The follow choice is saved in MapHeadingPrefs before entering.
            MapHeadingPrefs.set(context, true)
            enterFollow(mapView, headingDeg, followGesture, context, followIssuer, enterTarget, enterSettlesAt,
                followIssuedAt, lastLocState, pinnedAt, anchorSearch, anchorLandscapeNow, headingFollowState, onMeState,
                northTrack, doubleTapCenter, coveredState, reason = "tap")
        }
        HomeLocateRule.Tap.EXIT -> {
            // Exit saves the preference, leaves follow, turns back to north and keeps tracking the
            // user north-up.
            MapHeadingPrefs.set(context, false)
            leaveFollow(headingFollowState, northTrack, doubleTapCenter, mapView, followIssuer)
            // Back to north-up while staying on me.
            runCatching {
                mapView.map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(
                    MapStatus.Builder(mapView.map.mapStatus).rotate(0f).build()), HomeNorth.RESET_MS)
            }
            setNorthTrack(northTrack, doubleTapCenter, headingFollowState, mapView, true)
        }
    }
}

// ── 地图 Tab 的固定小块(由 ComposableSingletonsMapScreen 共享) ──

@Composable internal fun mapScreenSearchIcon() { Icon(Icons.Filled.Search, null, tint = AppColors.sub) }
/**
 * with(scope) gives access to weight, which only exists inside RowScope.
 */
@Composable internal fun mapScreenWhereToHint(scope: RowScope) = with(scope) {
    Text("去哪儿", Modifier.weight(1f), color = AppColors.sub, fontSize = 16.sp)
}
@Composable internal fun mapScreenNavigateIcon() { Icon(Icons.Filled.Navigation, null, Modifier.size(18.dp)) }
@Composable internal fun mapScreenEnableLocationLabel(scope: RowScope) { Text("开启定位") }
@Composable internal fun mapScreenRetryLabel(scope: RowScope) { Text("重试") }
@Composable internal fun mapScreenEmptyLocationOff() { EmptyLine("开启定位后,为你推荐附近的路线") }
@Composable internal fun mapScreenEmptyLocatingStalled() { EmptyLine("还没拿到你的位置,到开阔处等一会儿或重试") }
@Composable internal fun mapScreenGoDiscoverLabel(scope: RowScope) { Text("去发现看看") }
@Composable internal fun mapScreenCreateOwnLabel(scope: RowScope) { Text("自己造一条") }
@Composable internal fun mapScreenGoLabel(scope: RowScope) { Text("出发", fontSize = 16.sp) }
@Composable internal fun mapScreenWanderLabel(scope: RowScope) { Text("随便溜溜", color = AppColors.ink, fontSize = 13.sp) }
@Composable internal fun mapScreenPickUseLabel(scope: RowScope) { Text(MapPickCopy.USE) }
@Composable internal fun mapScreenCancelLabel(scope: RowScope) { Text("取消", color = AppColors.ink) }
@Composable internal fun mapScreenBackToMeLabel(scope: RowScope) { Text("回到我的位置") }
@Composable internal fun mapScreenEmptyLoadFailed() { EmptyLine("附近的路线没加载出来") }
@Composable internal fun mapScreenEmptyNoneHere() { EmptyLine("这片区域还没有路线") }
@Composable internal fun mapScreenEmptyNoneNearby() { EmptyLine("附近还没有路线") }
@Composable internal fun mapScreenBikeIcon() { Icon(Icons.Filled.DirectionsBike, null, Modifier.size(16.dp), tint = AppColors.brand) }
@Composable internal fun mapScreenPickPin() { Icon(Icons.Filled.LocationOn, null, Modifier.size(40.dp), tint = AppColors.pointEnd) }
@Composable internal fun mapScreenLoginActionLabel(scope: RowScope) { Text(VoiceCopy.LOGIN_ACTION) }
@Composable internal fun mapScreenPickSpinner() {
    CircularProgressIndicator(Modifier.size(14.dp), color = AppColors.brand, strokeWidth = 2.dp)
}
@Composable internal fun mapScreenPickTitle() {
    Text(MapPickCopy.PAGE_TITLE, color = AppColors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun EmptyLine(text: String) {
    // Empty-state lines wrap to at most two lines.
    Text(text, color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 2)
}

// ── 「去哪儿」面板 ──

/**
 * 去哪儿面板：起点行（我的位置 / 手选起点）、途经点（至多 3 个，可拖动排序）、终点行、
 * 每行一个麦克风；下方是搜索结果 / 历史与「在地图上选点」，终点定下后显示出行偏好与出发键。
 *
 * [onPick] 收到地图选点的结果（纬度、经度、名称），由调用方填进当前槽位。
 * [originVeto] 非空时起点不可用：显示原因，出发键停用。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DestinationPanel(
    draft: TripDraft,
    onToggleExpand: () -> Unit,
    onPick: (Double, Double, String) -> Unit,
    startModel: StartRowModel,
    onStartAction: (StartFixAction) -> Unit,
    avoidCongestion: Boolean,
    onAvoidCongestionChange: (Boolean) -> Unit,
    carMode: Boolean,
    onCarModeChange: (Boolean) -> Unit,
    startCaptioning: Boolean,
    loggedIn: Boolean,
    engine: NaviEngine.MotoEngine,
    originVeto: String?,
    onGo: (AiPlanPt) -> Unit = {},
    onNeedLogin: () -> Unit = {},
    onCancel: () -> Unit = onToggleExpand,
    voiceFixture: VoiceFixture? = null,
) {
    val landscape = isLandscape()
    val searcher = rememberPoiSearcher()
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // query holds the typed text, spoken the last voice text; both feed DebouncedSearch.
    val query = remember { mutableStateOf("") }
    val spoken = remember { mutableStateOf<String?>(null) }
    // History is read once when the panel enters composition.
    val history = remember { mutableStateOf(SearchHistory.all()) }
    // One PanelKeep instance is handed to several parameters of the panel content.
    val keep = remember { PanelKeep() }
    val focusOnShow = remember { mutableStateOf(true) }
    val fieldFocus = remember { FocusRequester() }
    val draggingVia = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    DebouncedSearch(searcher, query.value, spoken.value)

    // Voice fills the slot it was opened for, through the same path as typing.
    val voice = rememberVoiceController(voiceFixture) {}
    voice.onNeedLogin = onNeedLogin
    voice.onText = { text, target ->
        draft.slot = when (target) {
            VoiceTarget.START -> TripSlot.START
            VoiceTarget.END -> TripSlot.END
            else -> TripSlot.VIA
        }
        writeSpoken(text, query.value, searcher, { spoken.value = it }, { query.value = it ?: "" })
    }
    val typeSearch = rememberTypeSearch(fieldFocus)
    voice.onTypeSearch = { typeSearch() }
    val micTap = rememberMicTap(voice)
    // The picker opens on the first search result when there is one; otherwise MapPickStart picks
    // the start point.
    val openMapPick = rememberMapPick({ searcher.results.firstOrNull()?.let { LatLng(it.lat, it.lon) } }, onPick)
    // Wrapped in rememberUpdatedState so the content always runs the current keyboard and focus
    // objects.
    val blankBelow = rememberUpdatedState { keyboard?.hide(); focusManager.clearFocus() }

    // DestinationPanelContent returns a lambda that is run inside the BoxWithConstraints below.
    val content = DestinationPanelContent(
        goEnd = draft.end,
        floatOn = false,
        landscapePanel = landscape,
        goButton = { end ->
            Column {
                // The veto text sits above the login action and the go button.
                originVeto?.let {
                    Text(it, color = AppColors.warnDeep, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
                }
                if (!loggedIn) {
                    TextButton(onClick = onNeedLogin, content = ComposableSingletonsMapScreen.loginActionLabel)
                }
                // The button is disabled whenever originVeto is set; its height is PANEL_GO_BLOCK
                // minus 6dp.
                Button(
                    onClick = { onGo(end) },
                    enabled = originVeto == null,
                    modifier = Modifier.fillMaxWidth().height(PANEL_GO_BLOCK - 6.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.brand),
                ) {
                    ComposableSingletonsMapScreen.navigateIcon()
                    Spacer(Modifier.size(6.dp))
                    ComposableSingletonsMapScreen.goLabel(this)
                }
            }
        },
        floatList = false,
        blankBelow = blankBelow,
        listArea = { m ->
            DestinationListAreaContent(
                m, searcher, landscape, true, openMapPick, landscape, listState, query, history, draft,
                draft.vias, keyboard, focusManager, keep, keep,
            )
        },
        draggingVia = draggingVia,
        compact = false,
        onCancel = onCancel,
        voice = voice,
        imeVisible = WindowInsets.isImeVisible,
        avoidCongestion = avoidCongestion,
        onAvoidCongestionChange = onAvoidCongestionChange,
        carMode = carMode,
        onCarModeChange = onCarModeChange,
        loggedIn = loggedIn,
        motoEngine = engine,
        draft = draft,
        dense = landscape,
        onStartEdit = { keep.editingFilled = draft.start != null },
        micTap = micTap,
        editingFilled = keep,
        canSwap = draft.start != null && draft.end != null,
        startFix = startModel,
        onStartAction = onStartAction,
        vias = draft.vias,
        rowMin = if (landscape) DENSE_ROW_MIN_H.value else 48f,
        focusOnShow = focusOnShow,
        fieldFocus = fieldFocus,
        query = query,
        browsing = keep,
        showInput = true,
        keyActions = searchKeyActions(searcher, query.value),
        onFieldFocus = { keep.focused = it },
        keyboard = keyboard,
        focusManager = focusManager,
        searcher = searcher,
    )
    BoxWithConstraints(
        Modifier.fillMaxSize().padding(horizontal = 12.dp).semantics {
            // While the start is locating, screen readers hear the locating text as the panel's
            // state.
            if (startCaptioning) stateDescription = StartFixText.LOCATING
        },
    ) { content(this) }
}

// ── 地图选点 ──

/**
 * 地图选点页：地图中心即选点，松手后反查地名；「用这个位置」交回纬度、经度与名称。
 * [phaseOverride] 只给截图 / 演示用，固定底卡的状态。
 */
@Composable
fun MapPointPickerDialog(
    center: LatLng,
    onCancel: () -> Unit,
    onConfirm: (Double, Double, String) -> Unit,
    phaseOverride: MapPickPhase? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The resolver holds the pick phase; phase copies it after each resolver call so the card
    // recomposes.
    val resolver = remember { MapPickResolver() }
    var phase by remember { mutableStateOf(resolver.phase) }
    val mapView = remember {
        TextureMapView(context).apply {
            // The picker's own map view starts at center with zoom 17.
            map.setMapStatus(MapStatusUpdateFactory.newMapStatus(MapStatus.Builder().target(center).zoom(17f).build()))
        }
    }
    // centerChanged either asks for a lookup, with a key, or only changes the phase. Any non-Ok
    // outcome gives a null place, and placeArrived decides from the key whether to update the
    // phase.
    val settle: (LatLng) -> Unit = { at ->
        when (val step = resolver.centerChanged(at.latitude, at.longitude)) {
            is MapPickResolver.Step.Fetch -> {
                phase = resolver.phase
                scope.launch {
                    val place = (regeoOutcome(at.latitude, at.longitude) as? RegeoOutcome.Ok)?.place
                    if (resolver.placeArrived(step.key, place)) phase = resolver.phase
                }
            }
            else -> phase = resolver.phase
        }
    }
    // Both callbacks go through rememberUpdatedState, so the listener always calls the current
    // lambdas.
    val moveStart = rememberUpdatedState { resolver.moveStarted(); phase = resolver.phase }
    val settled = rememberUpdatedState(settle)
    DisposableEffect(mapView) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) mapView.onResume()
            if (e == Lifecycle.Event.ON_PAUSE) mapView.onPause()
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        // MapPickBaiduMapListener calls moveStart when a move starts and settled with the centre
        // when it ends.
        mapView.map.setOnMapStatusChangeListener(MapPickBaiduMapListener(moveStart, mapView, settled))
        // The first centre is resolved at once; later ones come from the settle callback.
        settle(center)
        MapViewDisposable(lifecycleOwner, obs, mapView)
    }
    // A phaseOverride freezes the card's phase; the map still moves.
    val shown = phaseOverride ?: phase
    // usePlatformDefaultWidth false lets the dialog fill the whole screen.
    Dialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(AppColors.card)) {
            AndroidView({ EmbeddedMapHost(it, mapView) }, Modifier.fillMaxSize())
            // The pin's tip sits on the map centre.
            Box(Modifier.align(Alignment.Center).padding(bottom = 40.dp)) { ComposableSingletonsMapScreen.pickPin() }
            Surface(Modifier.fillMaxWidth().statusBarsPadding(), color = AppColors.card) {
                Box(Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.Center) {
                    TextButton(onClick = onCancel, modifier = Modifier.align(Alignment.CenterStart),
                        content = ComposableSingletonsMapScreen.cancelLabel)
                    ComposableSingletonsMapScreen.pickTitle()
                }
            }
            Surface(Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding(),
                shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp), color = AppColors.card, shadowElevation = 6.dp) {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (shown == MapPickPhase.Resolving) {
                            ComposableSingletonsMapScreen.pickSpinner()
                            Spacer(Modifier.size(8.dp))
                        }
                        Text(MapPickCardText.title(shown), color = AppColors.ink, fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold, maxLines = 1)
                    }
                    val sub = MapPickCardText.subtitle(shown)
                    // The subtitle row is left out when its text is empty.
                    if (sub.isNotEmpty()) Text(sub, color = AppColors.sub, fontSize = 13.sp, maxLines = 1)
                    Spacer(Modifier.size(12.dp))
                    Button(
                        onClick = {
                            val live = runCatching { mapView.map.mapStatus?.target }.getOrNull()
                            val pick = resolver.use(live?.latitude, live?.longitude, center.latitude, center.longitude)
                            onConfirm(pick.lat, pick.lon, pick.name)
                        },
                        enabled = MapPickCardText.canUse(shown),
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = AppColors.brand),
                        content = ComposableSingletonsMapScreen.pickUseLabel,
                    )
                }
            }
        }
    }
}

/** 选点页：地图停稳后的中心就是选中的坐标。 */
internal fun pinCoordinate(mapView: TextureMapView, status: MapStatus?): LatLng? =
    status?.target ?: runCatching { mapView.map.mapStatus?.target }.getOrNull()

/**
 * 记住一个地图选点入口：返回打开选点页的动作；起点取 [focus] 给的坐标，没有则按 [MapPickStart]。
 * 选点页在这里挂着，确认后交给 [onPick]。
 */
@Composable
fun rememberMapPick(focus: () -> LatLng?, onPick: (Double, Double, String) -> Unit): () -> Unit {
    // While at is null the picker is not composed; setting it opens the picker there.
    var at by remember { mutableStateOf<LatLng?>(null) }
    at?.let { c ->
        MapPointPickerDialog(
            center = c,
            onCancel = { at = null },
            onConfirm = { lat, lon, name -> at = null; onPick(lat, lon, name) },
        )
    }
    // The opener is rebuilt only when focus changes identity; MapPickStart.center decides the
    // start when focus gives null.
    return remember(focus) { { at = MapPickStart.center(focus()) } }
}

/** 列表顶上的「在地图上选点」入口行。 */
@Composable
internal fun MapPickEntryRow(openMapPick: () -> Unit, dense: Boolean = false) {
    // Dense rows get a minimum height and no vertical padding; other rows get 11dp vertical
    // padding.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = openMapPick)
            .then(if (dense) Modifier.heightIn(min = DENSE_ROW_MIN_H) else Modifier.padding(vertical = 11.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Map, null, Modifier.size(20.dp), tint = AppColors.brand)
        Spacer(Modifier.size(10.dp))
        Column {
            Text(MapPickCopy.ENTRY_TITLE, color = AppColors.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            if (!dense) Text(MapPickCopy.ENTRY_SUB, color = AppColors.sub, fontSize = 12.sp)
        }
    }
    // The divider follows the row in both modes.
    HorizontalDivider(color = AppColors.line)
}

/** 搜不到时的提示：「没搜到「X」」+ 转地图选点。 */
@Composable
internal fun MapPickNoMatch(term: String, openMapPick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(MapPickCopy.noMatch(term), color = AppColors.ink, fontSize = 14.sp)
        Spacer(Modifier.size(4.dp))
        // The button reuses the entry's subtitle text as its label.
        TextButton(onClick = openMapPick) { Text(MapPickCopy.ENTRY_SUB, color = AppColors.brand, fontSize = 13.sp) }
    }
}

// ── 分段审阅（MapScreenReviewRetoggle / restoreReviewPlan 共用） ──

/**
 * 采用一份分段方案：有候选集时替换所选候选，记下方案与 force，更新行程摘要，并把起终点与途经点收进视野。
 */
internal fun mapScreenApplySeg(
    mapView: TextureMapView,
    leaveFollowForFraming: () -> Unit,
    segCands: MutableState<CandidateSet?>,
    segPlan: MutableState<NavSegmentPlan?>,
    segForce: MutableState<Map<String, String>>,
    navPlan: MutableState<NavPlanState?>,
    plan: NavSegmentPlan,
    force: Map<String, String>,
    candId: Int?,
    f0: AiPlanPt,
    t0: AiPlanPt,
) {
    // With a candidate id, that candidate is replaced by the plan and force; without one, the
    // candidate set is left as is.
    if (candId != null) segCands.value = segCands.value?.replace(candId, plan, force)
    segPlan.value = plan
    segForce.value = force
    val via = plan.via.map { AiPlanPt(it.lat, it.lon, it.name) }
    // The destination name falls back to 终点. car is true only when the plan's vehicle is exactly
    // car.
    navPlan.value = NavPlanState(
        destName = t0.name ?: "终点",
        distanceM = plan.totalDistM,
        durationS = plan.totalDurS,
        destLat = t0.lat,
        destLon = t0.lon,
        fromPt = f0,
        car = plan.vehicle == "car",
        via = via,
    )
    // Follow is left before framing, so a follow step does not override the bounds animation.
    leaveFollowForFraming()
    val b = LatLngBounds.Builder()
    (listOf(f0, t0) + via).forEach { b.include(LatLng(it.lat, it.lon)) }
    runCatching { mapView.map.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(b.build())) }
}
