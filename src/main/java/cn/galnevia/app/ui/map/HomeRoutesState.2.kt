package cn.galnevia.app.ui.map

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.Endpoints
import cn.galnevia.app.data.NearbyCluster
import cn.galnevia.app.data.NearbyRoute
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.data.RouteDetail
import cn.galnevia.app.data.SessionGate
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.ui.discover.DiscoverCardCopy
import com.baidu.mapapi.model.LatLng
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Everything the Home map shows and computes: the current routes, what sits under each bubble, the
 * selection, the bubbles↔cluster mode, and the throttled fetch that keeps them in step.
 */
class HomeRoutesState(
    private val scope: CoroutineScope,
    private val onOpenDetail: (String) -> Unit,
) {
    /** The map driver. Null until the map wires it. */
    var driver: BaiduHomeDriver? = null
        set(value) {
            // The setter runs the layout and route drawing at once, because the new driver starts
            // with an empty map.
            field = value
            // A new driver binds to a freshly built map: re-lay what this state holds.
            // While not live this does nothing, and resuming lays out again.
            relayout(); updateRoute()
        }

    var routes by mutableStateOf(emptyList<NearbyRoute>())
        private set

    /** Card models, rebuilt only when the route list or the position changes. */
    var cards by mutableStateOf(emptyList<HomeCardModel>())
        private set

    var selectedId by mutableStateOf<String?>(null)
        private set
    var mode by mutableStateOf(HomeMapMode.BUBBLES)
        private set
    var clusterTotal by mutableIntStateOf(0)
        private set
    private var me: LatLng? = null

    var fromMe by mutableStateOf(true)
        private set
    var loading by mutableStateOf(false)
        private set
    var emptyAtMs by mutableLongStateOf(0L)
        private set
    var failed by mutableStateOf(false)
        private set

    /** Screen geometry reported by the overlay: areas to avoid, the uncovered field and the pin bounds. */
    private var avoid: List<HomeRoutesRule.Box> = emptyList()
    private var free: HomeRoutesRule.Box = HomeRoutesRule.Box(0f, 0f, 0f, 0f)
    private var bounds: HomeRoutesRule.Box = HomeRoutesRule.Box(0f, 0f, 0f, 0f)

    // While recording, the map shows no pins and no route.
    var recordingActive by mutableStateOf(false)
        private set
    private var paused = false
    private val live get() = !paused && !recordingActive
    /** Elapsed-realtime clock. */
    private val nowMs get() = SystemClock.elapsedRealtime()

    /** Decides whether a relayout may run now or is owed for later. */
    private val gate = HomeRoutesRule.RelayoutGate()
    private var owesRelayout = false
    private var didFit = false
    private var lastSettleAtMs = 0L

    /** The last fetched clusters, kept so a relayout can place them again without a network call. */
    internal var clusters = emptyList<NearbyCluster>()

    /** The last fetch's inputs, used to throttle the next one. The cluster box is stored expanded. */
    private var lastClusterBox: HomeRoutesRule.GeoBox? = null
    private var lastClusterAtMs: Long? = null
    private var lastFetchLat: Double? = null
    private var lastFetchLon: Double? = null
    private var lastFetchAtMs: Long? = null
    /** The pending re-check armed by a waiting fetch decision. */
    private var waitJob: Job? = null
    // The dense route behind the selected bubble, most recently used kept, bounded to DENSE_CACHE_MAX entries.
    private val denseCache = object : LinkedHashMap<String, HomeRouteDrawing>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, HomeRouteDrawing>?) =
            size > DENSE_CACHE_MAX
    }
    private var detailJob: Job? = null
    private var clusterJob: Job? = null
    private var fetchJob: Job? = null
    /** Generation of the latest route fetch; a reply from an older one is dropped. */
    private var fetchGen = 0


    /** Auto-fit may run only once this time has passed. */
    private var firstFixSettlesAtMs = 0L

    // ── Map → UI ───────────────────────────────────────────────────────

    /** Stores the measured overlay geometry and lays out again when it changed. */
    fun updateLayout(
        avoid: List<HomeRoutesRule.Box>,
        free: HomeRoutesRule.Box,
        bounds: HomeRoutesRule.Box,
    ) {
        if (avoid == this.avoid && free == this.free && bounds == this.bounds) return
        this.avoid = avoid; this.free = free; this.bounds = bounds
        relayout()
        // The fit is retried here because it could not run while the uncovered field had no
        // height.
        tryFit()               // the fit depends on `free`
    }

    fun setPaused(on: Boolean) {
        if (on == paused) return
        paused = on
        if (!on) {
            // Drop any gesture left open while paused.
            gate.gestureEnded()
            // Resuming rebuilds the driver's map before laying out again.
            driver?.rebuild()
            relayout(); updateRoute()
        }
    }

    fun setRecording(on: Boolean) {
        if (on == recordingActive) return
        recordingActive = on
        if (on) {
            // Recording clears the pins and the route immediately. Later relayouts stay blocked
            // because the state is not live.
            driver?.showPins(emptyList()); driver?.showRoute(null)
        }
        else { relayout(); updateRoute() }
    }

    // ── Location ──────────────────────────────────────────────────────

    /** A fetch at the user's position starts: any other route fetch is cancelled. */
    fun beginFromMe(c: LatLng) {
        me = c
        // Raising the generation makes any centre fetch already in flight drop its reply, even if
        // cancelling it comes too late.
        fetchGen++; fetchJob?.cancel(); loading = true
    }

    /** The fetch at the user's position answered. */
    fun gotFromMe(items: List<NearbyRoute>, c: LatLng) {
        applyResult(items, c.latitude, c.longitude, fromMe = true)
    }

    /** The fetch at the user's position failed; the old routes are dropped when asked to. */
    fun failedFromMe(dropOld: Boolean) {
        loading = false
        if (dropOld) replaceRoutes(emptyList())
        failed = true
    }

    /** Records a new position. A move of less than 2 km is ignored. */
    fun noteMe(c: LatLng) {
        val last = me
        // The stored position only moves on a jump of at least 2 km. Small moves add up against
        // the stored point, so three 900 m steps in a line trigger an update on the third (2.7
        // km).
        if (last != null &&
            TrackMath.haversine(last.latitude, last.longitude, c.latitude, c.longitude) < 2000
        ) return
        me = c
        rebuildCards()
        relayout()
    }

    /** The first fix: the auto-fit may run once it has settled for FIRST_FIX_SETTLE_MS. */
    fun firstFixLanded(c: LatLng) {
        firstFixSettlesAtMs = nowMs + FIRST_FIX_SETTLE_MS
        noteMe(c)
        // Try the fit again just after the settle time.
        scope.launch {
            // The extra 50 ms makes this retry land after the settle time, so the check in tryFit
            // passes.
            delay(FIRST_FIX_SETTLE_MS + 50L)
            tryFit()
        }
    }

    /** Fetches at the screen centre unless the routes come from the user's position.
     *  Returns whether a fetch started. */
    fun retryAtCenter(): Boolean {
        if (fromMe) return false
        val cam = driver?.camera() ?: return false
        fetchAtCenter(cam)
        return true
    }

    /** True when the shown area was not fetched at the user's position. */
    val keepsAreaWhenMoved: Boolean get() = !fromMe

    fun allowRefit() {
        didFit = false
    }

    /** Fetches routes around the rounded screen centre. Whether that counts as the user's position
     *  is decided by [isNearMe]. */
    private fun fetchAtCenter(cam: HomeCamera) {
        // The rounded centre is both the query and the key the throttle compares against.
        val clat = HomeRoutesRule.roundedCenter(cam.lat)
        val clon = HomeRoutesRule.roundedCenter(cam.lon)
        // Remember the query position now, so the same area is not queried again at once.
        lastFetchLat = clat; lastFetchLon = clon; lastFetchAtMs = nowMs
        fetchJob?.cancel()
        // The generation is captured here and compared when the reply arrives. Only the newest
        // fetch may change the routes or report failure.
        val gen = ++fetchGen
        loading = true
        fetchJob = scope.launch {
            runCatching {
                Api.service.nearbyRoutes(clat, clon, 30)
            }.onFailure { if (it is CancellationException) throw it }
            .onSuccess { resp ->
                if (gen == fetchGen) applyResult(resp.items, clat, clon, isNearMe(clat, clon))
            }.onFailure {
                if (gen == fetchGen) {
                    loading = false; fromMe = false
                    replaceRoutes(emptyList())
                    emptyAtMs = 0L; failed = true
                }
            }
        }
    }

    /** Whether a query centre is within 2 km of the user's position, read from the driver when it
     *  has one. */
    internal fun isNearMe(clat: Double, clon: Double): Boolean {
        // The driver's live position is preferred. The stored one can lag by up to 2 km.
        val myAt = driver?.me?.invoke() ?: me ?: return false
        return TrackMath.haversine(myAt.latitude, myAt.longitude, clat, clon) <= 2000.0
    }

    private fun fetchClusters(cam: HomeCamera) {
        val box = cam.box.expanded
        // The box is stamped before the request, so settles that follow do not ask for the same
        // area while it is in flight.
        lastClusterBox = box; lastClusterAtMs = nowMs
        clusterJob?.cancel()
        clusterJob = scope.launch {
            runCatching { Api.service.nearbyClusters(box.minLat, box.minLon, box.maxLat, box.maxLon) }
                .onFailure { if (it is CancellationException) throw it }
                .onSuccess { clusters = it.items; relayout() }
                .onFailure {
                    // A failed fetch must not keep the box it tried for, or that area would not be
                    // asked for again.
                    lastClusterBox = null
                }
        }
    }

    /** The shared tail of every route fetch: store the result, then try the auto-fit shortly after. */
    internal fun applyResult(items: List<NearbyRoute>, lat: Double, lon: Double, fromMe: Boolean) {
        loading = false
        this.fromMe = fromMe
        lastFetchLat = lat; lastFetchLon = lon
        // This fills the time only when nothing has stamped it yet. A centre fetch already stamped
        // it when it started.
        if (lastFetchAtMs == null) lastFetchAtMs = nowMs
        failed = false
        // Zero means the last result was not empty. Otherwise this holds the time the empty result
        // arrived.
        emptyAtMs = if (items.isEmpty()) nowMs else 0L
        replaceRoutes(items)
        // The fit waits 300 ms so it runs after the new routes have been laid out.
        scope.launch { delay(300); tryFit() }
    }

    internal fun replaceRoutes(items: List<NearbyRoute>) {
        routes = items
        // Keep the selection only while the selected route remains in the result.
        rebuildCards()
        val sel = selectedId
        if (sel != null) {
            // A kept selection only needs a relayout. A dropped one also clears the drawn route.
            if (items.any { it.id == sel }) relayout()
            else { selectedId = null; updateRoute(); relayout() }
        } else relayout()
    }

    /** Builds the card models. A new list is only installed when its content changed. */
    private fun rebuildCards() {
        val latest = routes.map { r ->
            HomeCardModel(
                id = r.id, title = r.title, metrics = HomeRoutesRule.cardMetrics(r.distanceM, r.durationS, awayKm(r)),
                tags = DiscoverCardCopy.tags(r.difficulty.label, r.authorIsSystem, r.curvy, r.surface, r.tags, awaitingFirstRide = r.awaitingFirstRide),
                replicate = DiscoverCardCopy.replicate(r.replicateCount), thumb = r.thumbPolyline ?: "",
            )
        }
        if (latest != cards) cards = latest
    }

    /** Straight-line km to this route's start, or `null` when either end is unknown. */
    fun awayKm(r: NearbyRoute): Double? {
        val myAt = me ?: return null
        val anchorLat = r.anchorLat ?: return null
        val anchorLon = r.anchorLon ?: return null
        // Metres are converted to km here, so 3500 m gives 3.5.
        return TrackMath.haversine(myAt.latitude, myAt.longitude, anchorLat, anchorLon) / 1000
    }

    // ── Camera → state ─────────────────────────────────────────────────

    fun gestureBegan() { gate.gestureBegan() }

    /** A camera settled: picks the mode for the zoom, lays out and schedules a fetch. */
    fun cameraSettled(userDriven: Boolean) {
        // The gesture is closed even when not live, so the gate is never left believing a gesture
        // is still running.
        gate.gestureEnded()
        // While not live the relayout is owed for later.
        if (!live) { owesRelayout = true; return }
        // Settles not driven by the user are handled at most once per 500 ms.
        if (!userDriven && nowMs - lastSettleAtMs < 500) return
        lastSettleAtMs = nowMs
        val cam = driver?.camera() ?: return
        val cluster = HomeRoutesRule.isCluster(cam.zoom, RemoteConfig.homeClusterMaxZoom)
        val modeChanged = cluster != (mode == HomeMapMode.CLUSTER)
        // Cluster mode has no selection.
        if (modeChanged) {
            mode = if (cluster) HomeMapMode.CLUSTER else HomeMapMode.BUBBLES
            // Leaving bubbles for clusters clears the selection and the drawn route together.
            if (cluster && selectedId != null) { selectedId = null; updateRoute() }
        }
        relayout()
        // A settle not driven by the user fetches only when it changed the mode.
        if (userDriven || modeChanged) scheduleFetch()
    }

    /** The throttled fetch, in one place so every camera change gets the same treatment. */
    internal fun scheduleFetch() {
        // A pending re-check is always cancelled first, even when this call then skips or returns
        // early. This keeps at most one wait armed.
        waitJob?.cancel()
        if (!live || SessionGate.banned) return
        val cam = driver?.camera() ?: return
        val decision = if (mode == HomeMapMode.CLUSTER)
            HomeRoutesRule.clusterFetchDecision(lastClusterBox, lastClusterAtMs, cam.box, nowMs)
        else HomeRoutesRule.fetchDecision(
            lastFetchLat, lastFetchLon, lastFetchAtMs,
            cam.lat, cam.lon, cam.spanLat, cam.spanLon, nowMs,
        )
        when (decision) {
            HomeRoutesRule.FetchDecision.Skip -> return
            HomeRoutesRule.FetchDecision.Now ->
                if (mode == HomeMapMode.CLUSTER) fetchClusters(cam) else fetchAtCenter(cam)
            is HomeRoutesRule.FetchDecision.Wait -> { waitJob = scope.launch {
                // Ask again once the wait is over.
                delay(decision.ms); scheduleFetch() } }
        }
    }

    /** Fits the camera once to the user and the nearest five routes with a known start. */
    private fun tryFit() {
        if (didFit || !fromMe || mode != HomeMapMode.BUBBLES || !live || free.height <= 0f) return
        // Wait until the first fix has settled.
        if (nowMs < firstFixSettlesAtMs) return
        val driver = driver ?: return
        // When the driver refuses to fit, the fit is marked done so that later calls stop
        // retrying.
        if (!driver.canAutoFit()) { didFit = true; return }   // the driver will not fit; stop waiting for it
        val at = driver.me?.invoke() ?: return
        val cam = driver.camera() ?: return
        val centre = driver.point(at.latitude, at.longitude) ?: return
        // Routes are projected lazily, and projection stops once five anchors are found. These are
        // the first five in list order.
        val anchors = routes.asSequence()
            .mapNotNull { r ->
                val anchorLat = r.anchorLat ?: return@mapNotNull null
                val anchorLon = r.anchorLon ?: return@mapNotNull null
                driver.point(anchorLat, anchorLon)
            }
            .take(5)
            .toList()
        // The fit is not consumed here, so a later route list can still trigger it.
        if (anchors.isEmpty()) return   // nothing has a position yet; a later list may
        val d = HomeRoutesRule.fitZoom(
            anchors, centre, HomeRoutesRule.Pt(cam.centerX, cam.centerY), free,
            176f, 52f, cam.zoom, RemoteConfig.homeClusterMaxZoom,
        ) ?: return
        // Consume the fit only once a zoom was found.
        didFit = true; driver.fit(d)
    }

    /** Every place that needs the pins laid out again comes through here. While not live, or while
     *  the gate refuses, the relayout is owed. */
    private fun relayout() {
        val driver = driver
        if (!live || driver == null) { owesRelayout = true; return }
        if (!gate.request()) { owesRelayout = true; return }
        val cam = driver.camera() ?: return
        owesRelayout = false

        when (mode) {
            HomeMapMode.CLUSTER -> {
                val summary = HomeRoutesRule.clusterSummary(
                    clusters.map { HomeRoutesRule.ClusterIn(it.name, it.count, it.lat, it.lon) }, cam.box,
                )
                if (summary.total != clusterTotal) clusterTotal = summary.total
                val heads = clusters.mapNotNull { c ->
                    val pt = driver.point(c.lat, c.lon) ?: return@mapNotNull null
                    val m = HomePinImages.measuredSize(clusterArt(summary, c), driver.density)
                    HomeRoutesRule.ClusterInput(c.name, pt.x, pt.y, m.first, m.second, c.count)
                }
                // When no pin bounds have been measured yet (height 0), the whole camera area is
                // used instead.
                val bounds = bounds.let { if (it.height > 0) it else HomeRoutesRule.Box(0f, 0f, cam.widthDp, cam.heightDp) }
                val chosen = HomeRoutesRule.pickClusters(heads, avoid, bounds)
                driver.showPins(clusters.mapNotNull { c ->
                    if (c.name in chosen) HomePin("c:${c.name}:${c.count}:${c.name == summary.topName}", c.lat, c.lon, clusterArt(summary, c), HomePin.Action.Cluster(c.lat, c.lon))
                    else {
                        // A head that was not picked becomes a dot where dots are shown, so the
                        // cluster stays tappable.
                        val pt = driver.point(c.lat, c.lon)
                        // A head with no screen point still gets a dot. Only a head that projects
                        // where dots are not shown is dropped.
                        if (pt != null && !HomeRoutesRule.showsDot(pt.x, pt.y, free, avoid)) null
                        else HomePin("cd:${c.name}", c.lat, c.lon, HomePinArt.Dot, HomePin.Action.Cluster(c.lat, c.lon))
                    }
                })
            }
            HomeMapMode.BUBBLES -> {
                val endpoints = routes.mapNotNull { r ->
                    val pt = driver.point(r.anchorLat ?: return@mapNotNull null, r.anchorLon ?: return@mapNotNull null) ?: return@mapNotNull null
                    val m = HomePinImages.measuredSize(bubbleArt(r), driver.density)
                    HomeRoutesRule.BubbleInput(r.id, pt.x, pt.y, m.first, m.second, r.replicateCount, awayKm(r))
                }
                val bounds = bounds.let { if (it.height > 0) it else HomeRoutesRule.Box(0f, 0f, cam.widthDp, cam.heightDp) }
                // The selected route's thumbnail, projected to the screen, is passed to the
                // picker. With no selection it is empty.
                val path = routes.firstOrNull { it.id == selectedId }
                    ?.let { Endpoints.parseLonLat(it.thumbPolyline) }.orEmpty()
                val corridor = path.mapNotNull { pt -> driver.point(pt.lat, pt.lon) }
                val kinds = HomeRoutesRule.pickBubbles(endpoints, selectedId, avoid, bounds, pathPoints = corridor)

                driver.showPins(routes.mapNotNull { r ->
                    val lat = r.anchorLat ?: return@mapNotNull null
                    val lon = r.anchorLon ?: return@mapNotNull null
                    // Routes the picker left out of the map get no pin at all.
                    when (val k = kinds[r.id]) {
                    null -> null
                    is HomeRoutesRule.PinKind.Bubble ->
                        HomePin("b:${r.id}:${r.id == selectedId}:${(k.tail * 100).toInt()}", lat, lon, bubbleArt(r, k.tail), HomePin.Action.Route(r.id))
                    else -> {
                        // As with clusters, a route that cannot be projected still gets a dot.
                        val pt = driver.point(lat, lon)
                        if (pt != null && !HomeRoutesRule.showsDot(pt.x, pt.y, free, avoid)) null
                        else HomePin("d:${r.id}", lat, lon, HomePinArt.Dot, HomePin.Action.Route(r.id))
                    } }
                })
            }
        }
    }

    private fun clusterArt(summary: HomeRoutesRule.ClusterSummary, cluster: NearbyCluster): HomePinArt.Cluster =
        HomePinArt.Cluster(HomeRoutesRule.clusterName(cluster.name), cluster.count, top = cluster.name == summary.topName)

    private fun bubbleArt(route: NearbyRoute, tail: Float = 0.5f): HomePinArt.Bubble =
        HomePinArt.Bubble(HomeRoutesRule.bubbleName(route.bubbleName, route.title), HomeRoutesRule.bubbleSub(route.replicateCount, route.distanceM), route.thumbPolyline ?: "", selected = route.id == selectedId, tail = tail)

    // ── Intents ────────────────────────────────────────────────────────

    fun tapped(action: HomePin.Action) {
        // The first tap on a route selects it; a second tap on the selected route opens its
        // detail.
        when (action) {
            is HomePin.Action.Cluster -> driver?.move?.invoke(action.lat, action.lon, HomeRoutesRule.clusterTapZoom(RemoteConfig.homeClusterMaxZoom))
            is HomePin.Action.Route -> if (action.id == selectedId) onOpenDetail(action.id) else select(action.id)
        }
    }

    fun tappedBlank() {
        if (selectedId == null) return
        selectedId = null
        updateRoute()
        relayout()
    }

    fun cardTapped(id: String) {
        // A card tap selects the route before opening it, so the map matches when the user
        // returns.
        if (selectedId != id) select(id)
        onOpenDetail(id)
    }

    /** A settled card that changed the selection also brings its pin into the uncovered field. */
    fun cardSettled(id: String) {
        // Settling on the card that is already selected neither reselects it nor moves the camera.
        if (selectedId == id) return
        select(id)
        val route = routes.firstOrNull { it.id == id } ?: return
        val anchorLat = route.anchorLat ?: return
        val anchorLon = route.anchorLon ?: return
        val point = driver?.point(anchorLat, anchorLon)
        // Only move when the pin is not already inside the uncovered field.
        if (point != null && free.height > 0f && free.containsPoint(point.x, point.y)) return
        driver?.move?.invoke(anchorLat, anchorLon, null)
    }

    private fun select(id: String) {
        selectedId = id; updateRoute(); relayout()
    }

    private fun updateRoute() {
        // The previous detail request is cancelled before any early return, so an older
        // selection's dense route can never be drawn over a newer one.
        detailJob?.cancel()
        // Nothing is drawn while not live.
        if (!live) return
        val driver = driver ?: return
        val id = selectedId
        val route = routes.firstOrNull { it.id == id }
        if (id == null || route == null) { driver.showRoute(null); return }
        // A cached drawing skips both the preview and the request.
        denseCache[id]?.let { driver.showRoute(it); return }
        // The thumbnail is shown at once; the dense detail replaces it when it arrives.
        val preview = Endpoints.parseLonLat(route.thumbPolyline)
        // At least two points are needed to draw a line. With fewer, nothing is drawn until the
        // detail arrives.
        driver.showRoute(if (preview.size >= 2) HomeRouteDrawing(id, preview, isLoop(preview), emptyList(), dense = false) else null)
        detailJob = scope.launch {
            // Wait 250 ms so scrolling through the cards does not fetch every one; a failure
            // leaves the preview in place.
            delay(250)
            val detail = runCatching { Api.service.routeDetail(id) }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: return@launch
            val drawing = drawing(detail) ?: return@launch
            denseCache[id] = drawing
            // The selection, the live state and the driver are all read again here, because the
            // 250 ms wait and the request can outlast each of them.
            if (selectedId == id && live) this@HomeRoutesState.driver?.showRoute(drawing)
        }
    }

    private fun isLoop(path: List<Endpoints.Pt>): Boolean =
        Endpoints.isClosedLoop(path.firstOrNull(), path.lastOrNull(), path)

    /**
     * Builds the dense drawing from the route detail's non-empty segments, with the picked POIs.
     * Null when the joined path has fewer than two points.
     */
    private fun drawing(d: RouteDetail): HomeRouteDrawing? {
        // Segments whose polyline parses to nothing are dropped. A POI with no priority counts as
        // 0.
        val segs = d.segments.mapNotNull { seg ->
            Endpoints.parseLonLat(seg.polyline).takeIf { it.isNotEmpty() }?.let { path ->
                HomeRoutesRule.PoiSegment(path, (seg.pois ?: emptyList())
                    .map { HomeRoutesRule.PoiInput(it.n, it.p ?: 0, it.pos) }) }
        }
        val path = segs.flatMap { it.path }
        if (path.size < 2) return null
        return HomeRouteDrawing(d.id, path, isLoop(path), HomeRoutesRule.pickPois(segs), dense = true)
    }

    private companion object {
        const val FIRST_FIX_SETTLE_MS = 500L
        const val DENSE_CACHE_MAX = 12
    }
}
