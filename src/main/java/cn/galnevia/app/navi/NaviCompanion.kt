/*
 * Receives Baidu guidance callbacks and turns them into per-trip state that other modules read:
 * whether guiding, trip generation, arrival, turn distance, speed, position, day/night and a
 * locally computed travelled distance. start() must run before each trip to reset the fields and
 * bump session, and stop() clears navigating and hands off to the road switcher, voice and entry
 * modules. Distance, location, via-point and re-plan callbacks are forwarded to NaviRoadSwitcher
 * and the location watchers. The route epoch rises on forced switches, finished yaw re-plans and
 * main-route changes.
 */
package cn.galnevia.app.navi

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import cn.galnevia.app.data.Fmt
import cn.galnevia.app.link.RouteDeepLink

import com.baidu.navisdk.adapter.IBNaviListener
import com.baidu.navisdk.adapter.struct.BNaviInfo
import com.baidu.navisdk.adapter.struct.BNaviLocation
import com.baidu.navisdk.adapter.struct.GuidePanelMessage

import java.util.concurrent.atomic.AtomicInteger

/**
 * 百度引导回调 [IBNaviListener] 的落地。
 *
 * 维护引导期实时态(里程/速度/转向/定位/日夜),供其它模块读取:
 * 读方只依赖 [navigating] / [traveledM] / [speedKmh] / [turnRemainM] / [elapsedS] 等字段。
 * [traveledM] 的语义 = 本程累计已行驶里程 m,算法见 [onRemainInfoUpdate]。
 */
object NaviCompanion : IBNaviListener() {

    /**
     * Type 3 is labelled as a server-pushed better route in onMainRouteChange, and it is the only
     * type that gets the extra note there.
     */
    private const val ROUTE_CHANGE_SERVER_PUSH_ROUTE = 3
    /**
     * For 15 s after the first onStartYawing, onPreferChanged is ignored, unless onYawingSuccess
     * or armYawWindow closes the window sooner.
     */
    private const val YAW_WINDOW_MS = 15000L

    // ── 引导会话态(每程清零)──

    /** 引导中。[start] 置 true,[stop] 置 false。 */
    @Volatile var navigating: Boolean = false
        private set

    /** 本程的代际。每段引导 [start] 时 +1,读方凭"快照时是否还是同一代"丢弃旧活。 */
    @Volatile var session: Long = 0
        private set
    /** 本程已收到到达终点回调。 */
    @Volatile var arrived: Boolean = false
        private set

    /** 距下一转向的距离 m;无引导信息时为 Int.MAX_VALUE。 */
    @Volatile var turnRemainM: Int = Int.MAX_VALUE
        private set

    /** 引擎最近一次速度回报(km/h)。 */
    @Volatile var speedKmh: Int = 0
        private set
    /** 累计已行驶里程 m(本地算法),每程 [start] 清零。 */
    @Volatile var traveledM: Double = 0.0
        private set
    /** 本程计时起点 ms(0=未起)。[elapsedS] 据此计算。 */
    private var startedAt: Long = 0
    /** [start] 时传入的规划总里程 m。 */
    private var plannedTotalM = 0

    // ── 本地里程算法私字段 ──
    /** 重基准时引擎给出的剩余里程 m(-1=尚未定基准)。 */
    private var baseM = -1
    /** 重基准前已累计的里程 m,算 traveledM 时加上。 */
    private var offsetM = 0.0
    /** 上一次 onRemainInfoUpdate 的剩余里程(用于检测剩余上跳)。 */
    private var lastRemainM = -1
    /** 接力后置位:下一次 onRemainInfoUpdate 强制重基准。 */
    private var rebasePending = false
    /** 偏航重算开始时刻 ms(0=不在偏航窗口)。 */
    @Volatile private var yawingSinceMs = 0L

    /** 路线代数:强切 / 偏航重算完成 / 主路线变化时 +1。 */
    private val routeEpochCounter = AtomicInteger(0)

    /**
     * Lets note() be called from any thread while the NaviDebug call itself runs on the main
     * looper.
     */
    private val main = Handler(Looper.getMainLooper())

    /** 把一条诊断记录投递到主线程的 [NaviDebug]。 */
    private fun note(text: String) {
        main.post { NaviDebug.note(text) }
    }

    /** 最近一次 [onLocationChange] 的坐标、方向与 elapsedRealtime 时标;本程未收到为 null。 */
    @Volatile var carFix: CarFix? = null
        private set

    /** 最近一次日/夜模式回调的结果;null=本程未收到。 */
    @Volatile var lastDayNight: Boolean? = null
        private set

    /** 本程百度强切路线的次数。 */
    @Volatile var forceSwitchCount = 0
        private set

    /** 当前路线代数。 */
    val routeEpoch: Int
        get() = routeEpochCounter.get()

    /** 定位快照。 */
    class CarFix(val lat: Double, val lon: Double, val bearingDeg: Float, val atMs: Long)

    /** 自本程 [start] 至今的时长(秒);未起为 0。 */
    val elapsedS: Long
        get() = if (startedAt == 0L) 0 else (System.currentTimeMillis() - startedAt) / 1000

    /** 上一程结束时的快照;[start] 时清空。 */
    @Volatile var lastRide: LastRide? = null
        private set
    data class LastRide(val arrived: Boolean, val distanceM: Int, val durationS: Int, val endedAt: Long)
    /**
     * Stamps endedAt with wall-clock time. The snapshot stays readable until the next start() sets
     * lastRide to null.
     */
    fun markEnded(arrived: Boolean, distanceM: Int, durationS: Int) {
        lastRide = LastRide(arrived, distanceM, durationS, System.currentTimeMillis())
    }

    /** 本程开始:清零本程态、记计时起点。 */
    fun start(plannedTotalM: Int) {
        lastRide = null
        // Bumped before navigating turns true, so a reader holding an older session value can tell
        // that its work belongs to a finished trip.
        session++
        navigating = true
        arrived = false
        turnRemainM = Int.MAX_VALUE
        speedKmh = 0
        traveledM = 0.0
        // baseM -1 with rebasePending false makes the trip's first onRemainInfoUpdate take its
        // remaining distance as base, with offsetM 0, so traveledM starts from zero.
        baseM = -1
        offsetM = 0.0
        lastRemainM = -1
        rebasePending = false
        yawingSinceMs = 0L
        forceSwitchCount = 0
        carFix = null
        lastDayNight = null
        this.plannedTotalM = plannedTotalM
        // Set last. elapsedS reports 0 while startedAt is still 0.
        startedAt = System.currentTimeMillis()
        NaviVoice.tripReset()
    }

    /** 接力(程内重新规划):里程续累计,重基准推迟到下一条 onRemainInfoUpdate。 */
    fun onRelayStart() {
        offsetM = traveledM         // 此刻累计里程快照;接力后 BN 的新剩余里程一次性重基准
        rebasePending = true        // 下一次 onRemainInfoUpdate 必须强重基准
        turnRemainM = Int.MAX_VALUE // 旧转向距离已失效
        speedKmh = 0
    }

    /** 本程结束。 */
    fun stop() {
        // Only navigating is cleared here. All other trip fields keep their last values until the
        // next start().
        NaviRoadSwitcher.disarm()
        navigating = false
        NaviVoice.tripReset()
        RouteDeepLink.releaseParked()
        // Passes this trip's session so NaviEntry can match the stop to the trip it belongs to.
        NaviEntry.sessionStopped(session)
    }

    override fun onGuideInfoUpdate(info: BNaviInfo?, panel: GuidePanelMessage?) {
        if (info != null) NaviEntry.guideCallback("onGuideInfoUpdate")
        // A null info resets the distance to Int.MAX_VALUE, so readers see no pending turn. Only
        // non-null info is reported to NaviEntry.
        turnRemainM = info?.distance ?: Int.MAX_VALUE
    }

    /**
     * 本地里程:traveledM = offsetM + (baseM - 剩余里程),只增不减。
     * 未定基准或接力后首条回调时以当前剩余为基准;剩余比上一条上跳超过 300m 时视为换路,重定基准。
     */
    override fun onRemainInfoUpdate(remainDistM: Int, remainTimeS: Int) {
        // The road switcher sees every value, including the negative ones that are dropped next
        // without touching base or traveledM.
        NaviRoadSwitcher.onRemaining(remainDistM)
        if (remainDistM < 0) return
        NaviEntry.guideCallback("onRemainInfoUpdate")
        if (baseM >= 0 && !rebasePending) {
            // Example: with base 50000 and last 42000, a new 42100 stays on the same base. A new
            // 60000 (above 42300) sets offsetM to the current traveledM and baseM to 60000, so the
            // new delta starts at 0 and traveledM does not move.
            if (remainDistM > lastRemainM + 300) {
                offsetM = traveledM
                baseM = remainDistM
                Log.i(
                    "galnevia",
                    "里程基准: 剩余上跳,重定基准 ${remainDistM / 1000}km(已累计 ${Fmt.num("%.1f", offsetM / 1000)}km)",
                )
            }
        } else {
            // This runs on the first update of a trip or the first after onRelayStart. offsetM
            // already holds the prior distance (0 at trip start, the snapshot after a relay), so
            // the new route's remaining distance becomes the base.
            baseM = remainDistM
            rebasePending = false
            Log.i(
                "galnevia",
                "里程基准: 引擎全程 ${remainDistM / 1000}km(骨架 ${plannedTotalM / 1000}km,已累计 ${Fmt.num("%.1f", offsetM / 1000)}km)",
            )
        }
        lastRemainM = remainDistM
        // A rise of 300 m or less makes d drop. Example: offset 8000, base 30000, remain 30200
        // gives d 7800, so traveledM stays 8000. Keeping the maximum keeps traveledM
        // non-decreasing within a trip.
        val d = offsetM + (baseM - remainDistM)
        if (d > traveledM) traveledM = d
        // Called after every accepted update, even when traveledM did not change.
        NaviRoadSwitcher.onTraveled(traveledM)
    }

    override fun onSpeedUpdate(speed: Int, limit: Int) {
        speedKmh = speed
    }

    /**
     * The second onPassVia argument separates a normal pass (false) from a yaw-state arrival or
     * discard (true).
     */
    override fun onArrivedWayPoint(index: Int) {
        Log.i("galnevia", "途经点: 经过 index=$index")
        NaviRoadSwitcher.onPassVia(index, false)
    }

    override fun onYawingArriveViaPoint(index: Int) {
        Log.i("galnevia", "途经点: 偏航态到达/丢弃 index=$index")
        NaviRoadSwitcher.onPassVia(index, true)
    }

    override fun onLocationChange(l: BNaviLocation?) {
        if (l == null) return
        // The timestamp comes from elapsedRealtime, so a fix's age should be compared against
        // SystemClock.elapsedRealtime(), not wall time.
        carFix = CarFix(l.latitude, l.longitude, l.direction, SystemClock.elapsedRealtime())
        NaviRoadSwitcher.onLocation(l.latitude, l.longitude)
        RestrictionBannerWatch.onLocation(l.latitude, l.longitude)
        AlongNaviWatch.onLocation(l.latitude, l.longitude)
        NaviResumeStore.onLocation(l.latitude, l.longitude)
    }

    /** 到达终点:记下并通知当前导航页。 */
    override fun onArriveDestination() {
        arrived = true
        Log.i("galnevia", "到达终点(onArriveDestination)")
        note("到达终点(百度 onArriveDestination)")
        // With no navigation screen the arrival is only kept in arrived.
        NaviActivityHost.current?.onArrivedDestination()
    }

    /** 百度强切路线:计次、路线代数 +1,并记录原因与换路后剩余里程。 */
    override fun onRouteForceSwitch(reason: String?, currentTimeMillis: Long, remainDistance: Int, location: BNaviLocation?) {
        forceSwitchCount++
        routeEpochCounter.incrementAndGet()
        // A null or blank reason becomes a placeholder, and a negative remainDistance prints as
        // "?".
        val why = reason?.trim().orEmpty().ifEmpty { "(SDK 没给)" }
        val left = if (remainDistance >= 0) Fmt.num("%.1f", remainDistance / 1000.0) else "?"
        Log.w("galnevia", "百度强切路线(本程第 $forceSwitchCount 次): 原因=$why 换路后剩余=${left}km")
        note("⚠️ 百度服务端强切路线(本程第 $forceSwitchCount 次):原因=$why · 换路后剩余 ${left}km")
    }

    /** 日/夜模式改变:记下并通知当前导航页。 */
    override fun onDayNightChanged(style: IBNaviListener.DayNightMode?) {
        // A null style returns before logging, so lastDayNight keeps its previous value.
        val day = when (style) {
            IBNaviListener.DayNightMode.DAY -> true
            IBNaviListener.DayNightMode.NIGHT -> false
            null -> return
        }
        val msg = "日夜模式改变:${if (day) "白天" else "黑夜"}(这一程开始后 ${elapsedS}s)"
        Log.i("galnevia", msg)
        note(msg)
        lastDayNight = day
        NaviActivityHost.current?.onDayNightChanged(day)
    }

    /** 引导结束:区分导航页不在 / 我们发起的退出 / SDK 自己结束。 */
    override fun onNaviGuideEnd() {
        // Read once, so the null check, exitRequestedByUs and onGuideEnd all use the same screen
        // even if current changes meanwhile.
        val host = NaviActivityHost.current
        val who = if (host == null) "导航页不在" else if (host.exitRequestedByUs) "我们发起的退出" else "SDK 自己结束(我们没发起退出)"
        Log.i("galnevia", "引导结束(onNaviGuideEnd):$who")
        note("引导结束(onNaviGuideEnd):$who")
        host?.onGuideEnd()
    }

    // ── 偏航计时 ──

    /** 清空偏航窗口,让下一次 onStartYawing 重新计时。 */
    fun armYawWindow() {
        yawingSinceMs = 0L
    }

    /**
     * True from the first onStartYawing until 15 s later or until cleared. The window lapses on
     * its own after 15 s with no success.
     */
    private val yawing: Boolean get() = yawingSinceMs != 0L && System.currentTimeMillis() - yawingSinceMs < YAW_WINDOW_MS

    override fun onStartYawing(reason: String?) {
        // Only the first onStartYawing of an open window sets the time, so repeated calls do not extend it.
        if (!yawing) yawingSinceMs = System.currentTimeMillis()
        Log.i("galnevia", "偏航重算开始($reason)")
        NaviVoice.yawStarted()
    }

    override fun onYawingSuccess() {
        // Closes the window so later onPreferChanged calls count again.
        yawingSinceMs = 0L
        routeEpochCounter.incrementAndGet()
        Log.i("galnevia", "偏航重算完成")
    }

    /** 路线偏好变了:偏航窗口内的回调不当作换基调完成信号。 */
    override fun onPreferChanged(prefer: Int) {
        if (yawing) { Log.i("galnevia", "偏航窗口内的 onPreferChanged($prefer),不当作换基调完成"); return }
        // Outside the yaw window, a preference change is what reports a finished re-plan to the
        // road switcher. onMainRouteChange never does.
        NaviRoadSwitcher.onReCalcFinished()
    }

    /** 主路线变化:路线代数 +1;服务端推送更优路线时另记一条诊断。 */
    override fun onMainRouteChange(type: Int) {
        // The labels only feed the log. Every type, including 0 and unknown ones, bumps the route
        // epoch below.
        val why = when (type) {
            0 -> "INVALID(0)"
            1 -> "切换路线(1)"
            2 -> "路线更新(2)"
            3 -> "服务端推送更优路线(3)"
            4 -> "偏航重算(4)"
            5 -> "CA 路线(5)"
            6 -> "切到模糊引导(6)"
            else -> "未知($type)"
        }
        Log.i("galnevia", "主路线变化:$why(偏航重算也会推,不作为换基调完成信号)")
        routeEpochCounter.incrementAndGet()
        if (type == ROUTE_CHANGE_SERVER_PUSH_ROUTE) note("⚠️ 主路线变化 = 服务端推送更优路线(与「强切」同一件事的另一条回调)")
    }
}
