/*
 * Draws teammate pins on the map view returned by BaiduNaviManagerFactory during navigation. A
 * one-second main-thread tick and a rally change listener both call refresh. Each refresh asks
 * NaviTeamPinPolicy which members to show, adds simulated fake teammates when enabled, and syncs
 * one NaviTeamPinLayer. The layer is rebuilt whenever the map object, the route epoch or a dead
 * pin changes. Any throwable disables this run, and a layer that could not be cleared stays in the
 * companion's orphan for sweepOrphan.
 */
package cn.galnevia.app.ui.navi

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RallyMember
import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.data.RemoteConfig
import cn.galnevia.app.navi.CapsuleTeamPinGuard
import cn.galnevia.app.navi.NaviCompanion
import cn.galnevia.app.navi.NaviDebug
import cn.galnevia.app.navi.NaviDebugFlags
import cn.galnevia.app.ui.rally.RallyLive
import cn.galnevia.app.ui.rally.TeamBarPhase
import cn.galnevia.app.ui.rally.TeamPins
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.Overlay
import com.baidu.mapapi.model.LatLng
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory

/**
 * 导航页地图上的队友针:每秒从 [RallyLive.snapshot] 现算一趟,挂到
 * `BaiduNaviManagerFactory.getMapManager().getMapView()` 这张地图上。
 *
 * 出错就把本趟停用、清掉针,只留一条日志:**只影响画针,不影响导航。**
 */
class NaviTeamPins(private val activity: Activity, private val simulated: Boolean) {

    /**
     * All refreshes are funneled onto this main-looper handler, so map SDK calls and field updates
     * happen on one thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Handed to each new NaviTeamPinLayer so pin sizes are computed in pixels for this screen.
     */
    private val density = activity.resources.displayMetrics.density
    /**
     * overlays and overlaysMap are set and cleared together; overlaysMap is compared by identity
     * to detect a replaced BaiduMap.
     */
    private var overlays: NaviTeamPinLayer? = null
    private var overlaysMap: BaiduMap? = null
    /**
     * Starts at the current epoch, but the first draw rebuilds anyway because overlays is still
     * null.
     */
    private var epochSeen = NaviCompanion.routeEpoch
    private var running = false
    /**
     * Nothing in this class resets broken, so after an error refresh and screenBoxes keep
     * returning early even if start is called again.
     */
    private var broken = false
    private var startMs = 0L
    /**
     * Last logged state line, so noteState logs only when the state text changes.
     */
    private var lastState: String? = null
    private var probeDone = false
    /**
     * Chosen once, then held until fakes are switched off, stop runs or an error occurs, so fake
     * pins move relative to a fixed point.
     */
    private var fakeOrigin: NaviFakeTeam.Origin? = null
    private var fakeWaitNoted = false

    /** 可能不在主线程被调,刷新要回主线程。 */
    private val onRallyChanged: () -> Unit = {
        if (Looper.myLooper() == Looper.getMainLooper()) refresh() else main.post { refresh() }
    }

    /** 每秒刷新一次,直到停下。 */
    private val tick = object : Runnable {
        override fun run() {
            // Stops a tick that was already queued before stop removed the callbacks.
            if (!running) return
            refresh()
            // running is checked again because refresh may have turned it off after an error;
            // without this check the tick would post itself again.
            if (running) main.postDelayed(this, TICK_MS)
        }
    }

    fun start() {
        // start is idempotent, so a second call cannot register a second listener or start a
        // second tick chain.
        if (running) return
        running = true
        startMs = SystemClock.elapsedRealtime()
        NaviDebug.note(
            "导航地图队友针:启动" +
                "(测试工具=${NaviDebug.available} 总开关=${RemoteConfig.naviTeamPins} " +
                "模拟导航=$simulated 假队友开关=${fakeTeamOn()})",
        )
        RallyLive.addChangeListener(onRallyChanged)
        // The first refresh is posted rather than run inline, so it happens after start returns.
        main.post(tick)
    }

    fun stop() {
        val wasRunning = running
        // Read before teardown, which nulls overlays, so the log can still report how many pins
        // were removed.
        val pinCount = overlays?.pinCount ?: 0
        running = false
        main.removeCallbacks(tick)
        RallyLive.removeChangeListener(onRallyChanged)
        teardown()
        fakeOrigin = null
        if (wasRunning) NaviDebug.note("导航地图队友针:停止,摘掉 ${pinCount} 颗")
    }

    private fun refresh() {
        if (!running || broken) return
        // 外面这层兜住一切,地图 SDK 在哪一层出错都不会让这个 Activity 跟着没。
        // 一出错就停用本趟,只影响画针。
        try {
            refreshInner()
        } catch (t: Throwable) {
            // Runs the same cleanup as stop but also sets broken, so this run stays disabled.
            broken = true
            running = false
            main.removeCallbacks(tick)
            RallyLive.removeChangeListener(onRallyChanged)
            teardown()
            fakeOrigin = null
            Log.w("galnevia", "导航页队友针出错,本趟停用: ${t.javaClass.simpleName}")
            NaviDebug.note("导航地图队友针:出错,本趟已停用(${t.javaClass.simpleName}: ${t.message?.take(80)})")
        }
    }

    private fun refreshInner() {
        val enabled = NaviDebug.available && RemoteConfig.naviTeamPins
        val plan = NaviTeamPinPolicy.plan(
            NaviTeamPinPolicy.Input(
                gateOpen = enabled,
                reportingRideId = RallyLive.rideId,
                snapshot = RallyLive.snapshot,
                snapshotFresh = RallyLive.isSnapshotFresh(),
                pingFailures = RallyLive.pingFailures,
                meUserId = ProfileStore.accountId,
            ),
        )
        // Fakes need the same gate as real pins plus their own switch.
        val fakeOn = enabled && fakeTeamOn()
        // Reset when fakes are off, so turning them back on picks a new origin and logs the wait
        // note once again.
        if (!fakeOn) { fakeOrigin = null; fakeWaitNoted = false }
        val fakeMembers = if (fakeOn) fakeMembers() else emptyList()
        // Members without lat or lon are dropped here, so allEntries can be shorter than total,
        // which counts policy members.
        val allEntries = pinEntries(plan.members) + fakeEntries(fakeMembers)
        val total = plan.members.size + fakeMembers.size
        // With nothing to show, existing pins are removed; the probe still runs while the gate is
        // open.
        if (total == 0) {
            teardown()
            noteState("未画:${plan.verdict.label}")
            if (enabled) probe()
            return
        }
        val view = mapViewOrNull()
        // When the map view is missing, pins that are already drawn are left as they are rather
        // than torn down.
        if (view == null) {
            noteState("未画:取不到导航地图")
            probe()
            return
        }
        val realMap = view.map
        val epoch = NaviCompanion.routeEpoch

        // 地图对象换了、路线换了,或者有颗已死的针,都从干净容器重画一遍。
        val needNewOverlays = overlays == null
            || overlaysMap !== realMap
            || epoch != epochSeen
            || overlays!!.hasDeadPin()
        if (needNewOverlays) {
            if (overlays != null) NaviDebug.note("导航地图队友针:地图 / 路线 / 图层变了,整体重建")
            teardown()
            // The new layer is recorded as orphan right away, so sweepOrphan can still reach it if
            // stop never runs.
            overlays = NaviTeamPinLayer(density).also { orphan = it }
            overlaysMap = realMap
            epochSeen = epoch
        }
        // The last argument alternates 0 and 1 each whole second: 12,345 ms gives 12 % 2 = 0, and
        // 13,002 ms gives 1.
        overlays!!.sync(realMap, allEntries, ((SystemClock.elapsedRealtime() / 1000) % 2).toInt())
        noteState("画针:真 ${plan.members.size} 颗" + if (fakeMembers.isNotEmpty()) " + 假队友 ${fakeMembers.size} 颗" else "")

        probe()
    }

    /** 摘掉所有针;清不掉的记进 orphan,留待下次再扫。 */
    private fun teardown() {
        val layer = overlays ?: return
        // The fields are cleared before clear() is attempted, so a layer that fails to clear is
        // never reused.
        overlays = null
        overlaysMap = null
        val cleaned = runCatching { layer.clear() }.isSuccess
        // On success, orphan is dropped only if it is this layer; on failure, this layer replaces
        // whatever orphan held.
        if (cleaned) orphan?.let { if (it === layer) orphan = null } else orphan = layer
        if (!cleaned) NaviDebug.note("导航地图队友针:清针失败,留待下次挂载再扫")
    }

    /** 假队友的位置:以新鲜的车标位置为原点,拿不到时过一阵退回地图中心。 */
    private fun fakeMembers(): List<RallyMember> {
        val now = SystemClock.elapsedRealtime()
        if (fakeOrigin == null) {
            // A car fix older than 15 s is ignored.
            val fix = NaviCompanion.carFix?.takeIf { now - it.atMs < CAR_FIX_MAX_AGE_MS }
            val origin = when {
                fix != null -> NaviFakeTeam.Origin(fix.lat, fix.lon, NaviFakeTeam.sanitizeBearing(fix.bearingDeg), now)
                // After 5 s without a fresh fix, the map centre is used with bearing 0; before
                // that, nothing is drawn yet.
                now - startMs > FALLBACK_AFTER_MS -> mapCenterOrNull()?.let { NaviFakeTeam.Origin(it.latitude, it.longitude, 0.0, now) }
                else -> null
            }
            if (origin == null) {
                if (!fakeWaitNoted) {
                    fakeWaitNoted = true
                    NaviDebug.note("假队友:还没拿到车标位置,等一等")
                }
                return emptyList()
            }
            fakeOrigin = origin
            NaviDebug.note(
                "假队友:已放 ${NaviFakeTeam.MATES.size} 颗" +
                    "(在动 / 停车 / 没更新 / 求救 / 偏离各一,车前 80~330 m,左右 70~230 m;" +
                    "会动的那颗每 3 秒前移 10 m;参考=${if (fix != null) "车标" else "地图中心"})",
            )
        }
        val origin = fakeOrigin ?: return emptyList()
        // Positions are recomputed on each call from the fixed origin and the current time.
        return NaviFakeTeam.members(origin, NaviFakeTeam.stepAt(origin, now), now)
    }

    private fun pinEntries(members: List<RallyMember>): List<NaviTeamPinLayer.Entry> {
        val snap = RallyLive.snapshot ?: return emptyList()
        // Real pins use RIDE once the snapshot is departed, otherwise GATHER.
        val phase = if (snap.departed) TeamBarPhase.RIDE else TeamBarPhase.GATHER
        val env = RallyLive.teamEnv()
        return members.mapNotNull { m ->
            val lat = m.lat ?: return@mapNotNull null
            val lon = m.lon ?: return@mapNotNull null
            NaviTeamPinLayer.Entry(lat, lon, TeamPins.info(m, phase, snap, ProfileStore.accountId, env))
        }
    }

    private fun fakeEntries(members: List<RallyMember>): List<NaviTeamPinLayer.Entry> {
        val origin = fakeOrigin ?: return emptyList()
        // Seconds since the origin was placed, clamped at 0, drive the fake environment.
        val secs = ((SystemClock.elapsedRealtime() - origin.atMs) / 1000).toInt().coerceAtLeast(0)
        val env = NaviFakeTeam.env(secs)
        // 假队友只需要一个最小的 snapshot。
        val demoSnap = RallySnapshot()
        return members.mapNotNull { m ->
            val lat = m.lat ?: return@mapNotNull null
            val lon = m.lon ?: return@mapNotNull null
            // Fake pins always use RIDE, an empty snapshot and no user id, so none of them is
            // treated as the local user.
            NaviTeamPinLayer.Entry(lat, lon, TeamPins.info(m, TeamBarPhase.RIDE, demoSnap, null, env))
        }
    }

    /** 当前各颗针在屏幕上的框;取不到地图或投影时为 null。 */
    fun screenBoxes(): List<CapsuleTeamPinGuard.Box>? {
        // Returns an empty list when inactive or without a layer, and null when the map view has
        // changed, has no projection, or throws.
        if (!running || broken) return emptyList()
        val layer = overlays ?: return emptyList()
        val map = overlaysMap ?: return emptyList()
        return runCatching {
            // The current map view must still own the map the layer was synced to; otherwise the
            // projection would be wrong.
            val view = mapViewOrNull()?.takeIf { it.map === map } ?: return@runCatching null
            val projection = map.projection ?: return@runCatching null
            val loc = IntArray(2)
            view.getLocationOnScreen(loc)
            layer.pinGeometry().mapNotNull { geo ->
                val p = projection.toScreenLocation(geo.pos) ?: return@mapNotNull null
                // Map-view coordinates are shifted by the view's screen position: a view at
                // (0,120) and a pin at (300,400) give (300,520).
                CapsuleTeamPinGuard.pinBox(loc[0] + p.x, loc[1] + p.y, geo.widthPx, geo.heightPx, geo.anchorY)
            }
        }.getOrNull()
    }

    private fun noteState(line: String) {
        if (line == lastState) return
        lastState = line
        NaviDebug.note("导航地图队友针:$line")
    }

    /** 只在模拟导航下,且任一假队友开关开着时放假队友。 */
    private fun fakeTeamOn(): Boolean = simulated && (NaviDebug.fakeTeammates || NaviDebugFlags.fakeTeammates)

    private fun mapCenterOrNull(): LatLng? = runCatching { mapViewOrNull()?.map?.mapStatus?.target }.getOrNull()

    private fun mapViewOrNull(): MapView? =
        runCatching { BaiduNaviManagerFactory.getMapManager().mapView }.getOrNull()

    /** 一次性探测:导航地图在不在本页窗口里、能不能挂 overlay,结果写进调试日志。 */
    private fun probe() {
        // Only the first conclusive result is logged, because finishProbe sets probeDone.
        if (probeDone) return
        val view = mapViewOrNull()
        if (view == null) {
            finishProbe("失败:BaiduNaviManagerFactory.getMapManager().getMapView() 取不到")
            return
        }
        if (!view.isAttachedToWindow) {
            // Returning without finishing lets later ticks retry; the failure is logged only after
            // 6 s without attachment.
            if (SystemClock.elapsedRealtime() - startMs > PROBE_ATTACH_WAIT_MS) {
                finishProbe("失败:MapView 没挂进任何窗口(导航页没用这张地图,或 add_map 被关)")
            }
            return
        }
        // Compared by identity, so the map counts as in this window only if its root is exactly
        // this activity's decor view.
        val inWindow = view.rootView === activity.window.decorView
        val parent = describeParent(view)
        var added = true
        val result = runCatching {
            // Adds a 1×1 transparent marker to test addOverlay, then removes it and recycles the
            // bitmap descriptor.
            val descriptor = BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
            val center = runCatching { view.map.mapStatus?.target }.getOrNull() ?: LatLng(30.0, 120.0)
            val overlay: Overlay? = view.map.addOverlay(MarkerOptions().position(center).icon(descriptor).clickable(false))
            // A null overlay or one already removed means the map accepted the call but kept no
            // marker.
            if (overlay == null || overlay.isRemoved) added = false
            overlay?.remove()
            descriptor.recycle()
        }
        val error = result.exceptionOrNull()
        if (error != null) {
            finishProbe("失败:addOverlay 抛了 ${error.javaClass.simpleName}(MapView 在本页窗口内=$inWindow 父容器=$parent)")
            return
        }
        finishProbe(
            (if (inWindow && added) "通过" else "失败") +
                ":MapView 在本页窗口内=$inWindow 父容器=$parent" +
                " addOverlay=" + (if (added) "成功" else "返回空 / 已被摘"),
        )
    }

    private fun finishProbe(result: String) {
        probeDone = true
        NaviDebug.note("导航地图画针探测:$result")
    }

    /** 描述 MapView 的父容器,并看它是否在 [MAP_CONTENT_ID] 之内(最多往上找 12 层)。 */
    private fun describeParent(v: View): String {
        val res = activity.resources
        fun nameOf(view: View): String? {
            // getResourceEntryName throws for ids without a resource entry, so such views fall
            // back to their class name.
            if (view.id == View.NO_ID) return null
            return runCatching { res.getResourceEntryName(view.id) }.getOrNull()
        }
        var view: View? = v.parent as? View
        // Names the direct parent by id or class, or reports none when the view has no parent
        // view.
        val direct = view?.let { nameOf(it) ?: it.javaClass.simpleName } ?: "无"
        var i = 0
        // i = 0 is the direct parent; a match on the grandparent returns the id with "上 1 层", and
        // at most 12 ancestors are checked.
        while (view != null && i < 12) {
            if (nameOf(view) == MAP_CONTENT_ID) return if (i == 0) MAP_CONTENT_ID else "$MAP_CONTENT_ID(上 $i 层)"
            view = view.parent as? View
            i++
        }
        return "$direct(不在 $MAP_CONTENT_ID 里)"
    }

    companion object {
        private const val TICK_MS = 1000L
        /**
         * How long the probe waits for the map view to be attached to a window.
         */
        private const val PROBE_ATTACH_WAIT_MS = 6_000L
        /**
         * Delay after start before fakes fall back to the map centre.
         */
        private const val FALLBACK_AFTER_MS = 5_000L
        private const val CAR_FIX_MAX_AGE_MS = 15_000L
        private const val MAP_CONTENT_ID = "bnav_rg_map_content"

        /** 还挂着或没清干净的针层,留给 [sweepOrphan] 下次再清。 */
        @Volatile
        private var orphan: NaviTeamPinLayer? = null

        fun sweepOrphan() {
            // Nulled before clearing, so a failed clear is logged once and not retried.
            val o = orphan ?: return
            orphan = null
            val cleaned = runCatching { o.clear() }.isSuccess
            NaviDebug.note("导航地图队友针:发现上一次残留的针,${if (cleaned) "已清" else "清除失败"}")
        }
    }
}
