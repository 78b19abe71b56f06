/*
 * Runs as a foreground service while a rally is active and reports this device's location to the
 * ride's other members through the rally ping call. Callers use the companion's start, stop and
 * stopAll, which update RallyLive and RallyLocalStore before starting or stopping the service.
 * Inside the service, a Baidu LocationClient listener only caches the latest usable fix in
 * cachedFix and lastFixAtMs. A coroutine loop wakes every poll interval, sends that fix if it is
 * fresh, publishes the response to RallyLive and turns it into voice announcements. HTTP error
 * codes decide whether a round is ignored, counted toward degraded announcements, or ends sharing
 * through stopWithTerminal.
 */
package cn.galnevia.app.ui.rally

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.IBinder
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import cn.galnevia.app.MainActivity
import cn.galnevia.app.R
import cn.galnevia.app.data.Api
import cn.galnevia.app.data.LastFix
import cn.galnevia.app.data.LocationWatchdog
import cn.galnevia.app.data.ProfileStore
import cn.galnevia.app.data.RallyLocalStore
import cn.galnevia.app.data.RallyPingBody
import cn.galnevia.app.data.RallyShareOffOutbox
import cn.galnevia.app.data.SessionGate
import cn.galnevia.app.navi.NaviActivityHost
import cn.galnevia.app.rally.intercom.IntercomLeaveReason
import cn.galnevia.app.rally.intercom.IntercomProvider
import cn.galnevia.app.ui.common.apiFailure
import cn.galnevia.app.ui.map.hasFineLocation as startFixHasFineLocation

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import retrofit2.HttpException

/**
 * 集结期间向队友上报本机位置的前台服务。
 */
class RallyForegroundService() : Service() {
    companion object {
        /**
         * CHANNEL is the notification channel id; NOTI_ID serves as both the foreground
         * notification id and the PendingIntent request code.
         */
        private const val CHANNEL = "wt_rally_share"
        private const val NOTI_ID = 4201
        /**
         * The same key carries the ride id on the start intent and on the notification's tap
         * intent.
         */
        const val EXTRA_RIDE_ID = "rideId"

        // 用 application context 启停服务,不依赖调用方 Activity 的生命周期。
        private var appContext: Context? = null

        // 定位精度(米)超过该值的点直接丢弃。
        private const val FIX_MAX_ACCURACY_M = 500.0

        // 最近一次可用点超过该时长(毫秒)没更新,就不再上报旧点。
        private const val FIX_MAX_AGE_MS = 30_000L

        /** 组装上报体;mock 定位时返回 null(不上报)。 */
        internal fun pingBody(
            lat: Double,
            lon: Double,
            speedKmh: Double?,
            headingDeg: Double?,
            accuracyM: Double?,
            coarse: Boolean,
            batteryPct: Int?,
            mock: Boolean,
        ): RallyPingBody? = if (mock) null else RallyPingBody(
            lat = lat, lon = lon, speedKmh = speedKmh, headingDeg = headingDeg,
            accuracyM = accuracyM, coarse = coarse, batteryPct = batteryPct,
        )

        fun start(ctx: Context, rideId: String) {
            appContext = ctx.applicationContext
            // 显式开启时撤掉同 ride 排队中的关停,再把其余待发的关停发出去。
            RallyShareOffOutbox.remove(rideId)
            // The ride's own queued share-off is removed first, so this flush cannot send a
            // share-off for the ride being started. The flush runs on its own IO scope and its
            // failures are discarded.
            CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
                runCatching { RallyShareOffOutbox.flush() }
            }
            // This is set before the service runs, so stopAll can name the ride before
            // onStartCommand has called RallyLive.begin.
            RallyLive.startingRideId = rideId
            // 记住本次共享的 ride。
            RallyLocalStore.lastSharingRideId = rideId
            val intent = Intent(ctx, RallyForegroundService::class.java)
                .putExtra(EXTRA_RIDE_ID, rideId)
            // The service must then call startForeground, which onStartCommand does, or it rolls
            // the share back.
            ctx.startForegroundService(intent)
        }

        /** 只有本机确实在共享对应 [rideId] 时才停服务;返回本机是否曾在共享。 */
        fun stop(rideId: String, terminal: RallyLive.Terminal? = null): Boolean {
            // If RallyLive is not reporting this ride, nothing is touched and false is returned.
            if (!RallyLive.reporting(rideId)) return false
            RallyLive.end(terminal)
            RallyLocalStore.lastSharingRideId = null
            // appContext is set only by start; without it the shared state is still cleared and
            // true is returned, but stopService is not called.
            val ctx = appContext ?: return true
            ctx.stopService(Intent(ctx, RallyForegroundService::class.java))
            return true
        }

        /** 本地停分享,不打 share-off。返回停掉的 rideId(可能为 null)。
         *  [keepLastSharing] 为 true 时保留 lastSharingRideId。 */
        fun stopAll(keepLastSharing: Boolean = false): String? {
            // Prefers the ride being reported and falls back to one still starting; returns null
            // if there is neither.
            val rid = RallyLive.rideId ?: RallyLive.startingRideId
            RallyLive.end()
            if (!keepLastSharing) RallyLocalStore.lastSharingRideId = null
            val ctx = appContext ?: return rid
            ctx.stopService(Intent(ctx, RallyForegroundService::class.java))
            return rid
        }
    }

    /**
     * This stays empty until the first command and is compared with the incoming extra to detect a
     * repeated start.
     */
    private var rideId: String = ""
    private var client: LocationClient? = null
    /**
     * Wall-clock time of the last successful ping; failed pings leave it unchanged.
     */
    private var lastPingAt = 0L
    /**
     * Counts consecutive 401 responses; any successful ping resets it.
     */
    private var unauthorizedStreak = 0
    private var ticker: Job? = null
    /**
     * SupervisorJob keeps one failing child from cancelling the scope; onDestroy cancels it, which
     * also ends the ticker loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var watchdog: LocationWatchdog? = null

    override fun onCreate() {
        super.onCreate()
        RallyVoice.install(applicationContext)
        RallyLive.appContext = applicationContext
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing ride extra is ignored.
        val nextRideId = intent?.getStringExtra(EXTRA_RIDE_ID) ?: return START_NOT_STICKY
        // Repeating the start for the ride already being located is a no-op; a different ride
        // first tears down the previous watchdog, client and ticker.
        if (nextRideId == rideId && client != null) return START_NOT_STICKY
        watchdog?.stop(); watchdog = null
        client?.stop(); client = null
        ticker?.cancel(); ticker = null
        rideId = nextRideId
        try {
            // If startForeground throws, the share is undone and the service stops before
            // RallyLive.begin runs.
            startForeground(NOTI_ID, buildNotification())
        } catch (_: Exception) {
            // 进不了前台(例如缺少定位权限):撤销本次共享并停服务。
            rollbackShare(rideId, "无法开启位置共享(可能没有定位权限)")
            stopSelf(); return START_NOT_STICKY
        }
        RallyLive.begin(rideId)
        unauthorizedStreak = 0
        // Clears the previous ride's fix so the new ride cannot report it.
        cachedFix = null; lastFixAtMs = 0L; staleWarned = false
        RallyVoice.resetForNewSession()
        startLocating()
        ticker = startTicking()
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        watchdog?.stop(); watchdog = null
        client?.stop(); client = null
        scope.cancel()
        // RallyLive is ended only when it still points at this service's ride.
        if (RallyLive.rideId == rideId) RallyLive.end()
        RallyVoice.reset()
        super.onDestroy()
    }

    // 最近一次可用定位及其时间(elapsedRealtime,不受系统时间修改影响)。
    @Volatile
    private var cachedFix: HeldFix? = null
    /**
     * 0 means no usable fix yet. staleWarned limits the stale-fix log to once per stale stretch.
     */
    private var lastFixAtMs = 0L
    private var staleWarned = false

    /**
     * Pairs a location with the mock flag sampled when that location arrived.
     */
    private class HeldFix(val loc: BDLocation, val mock: Boolean)

    private fun startLocating() {
        val client = LocationClient(applicationContext)
        client.registerLocationListener(object : BDAbstractLocationListener() {
            override fun onReceiveLocation(loc: BDLocation?) {
                // The watchdog is marked before the usability check, so unusable callbacks still
                // count as activity.
                watchdog?.mark()  // 告诉看门狗定位仍在回调
                if (!LastFix.usable(loc)) {  // 不可用的点不上报,记下错误类型
                    RallyLive.lastLocError = loc?.locType
                    return
                }
                loc!!
                RallyLive.lastLocError = null  // 拿到可用点即清错误态
                // A radius of 0 is accepted as unknown accuracy. For example, 650 m is dropped and
                // 40 m is kept. A dropped point has already cleared lastLocError but does not
                // refresh the cache, so the age check can still stop pings.
                if (loc.radius > 0 && loc.radius > FIX_MAX_ACCURACY_M) return
                cachedFix = HeldFix(loc, RallyMockSignal.fromSystem(applicationContext))
                lastFixAtMs = SystemClock.elapsedRealtime()
                RallyLive.lastFixAtMs = lastFixAtMs
                LastFix.update(loc.latitude, loc.longitude)
            }
        })
        val option = LocationClientOption().apply {
            coorType = "bd09ll"
            // Requests a fix every 5000 ms in bd09ll coordinates.
            setScanSpan(5000)
            setOpenGps(true)
            setIsNeedAddress(false)
            setIgnoreKillProcess(true)
        }
        client.setLocOption(option)
        this.client = client
        client.start()
        // 定位长时间没有回调时重启定位客户端。
        watchdog = LocationWatchdog("集结", restart = {
            client.stop(); client.start()
        }).also { it.start() }
    }

    private fun startTicking(): Job = scope.launch {
        while (isActive) {
            val snap = RallyLive.snapshot
            // pollSeconds defaults to 10, giving a 10000 ms wait. The delay comes first, so the
            // first ping goes out one interval after start.
            val pollMs = (snap?.pollSeconds ?: 10L) * 1000
            delay(pollMs)
            if (!ProfileStore.isLoggedIn()) {
                RallyVoice.terminal(RallyVoice.Kind.SHARE_STOPPED, "登录已失效,位置共享已停止")
                stopWithTerminal(RallyLive.Terminal.NEED_LOGIN); return@launch
            }
            // Permission state and notification state are refreshed on every tick, even when no
            // fix is sent.
            RallyLive.locationGrant = when {
                hasFineLocation() -> RallyLive.LocationGrant.FINE
                ContextCompat.checkSelfPermission(
                    this@RallyForegroundService,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED -> RallyLive.LocationGrant.COARSE
                else -> RallyLive.LocationGrant.NONE
            }
            RallyLive.notificationsEnabled =
                NotificationManagerCompat.from(this@RallyForegroundService).areNotificationsEnabled()
            // With no usable fix yet, the loop waits for the next tick.
            val fix = cachedFix ?: continue
            val loc = fix.loc
            // 定位太久没更新时不上报旧点。
            val ageMs = SystemClock.elapsedRealtime() - lastFixAtMs
            // Example: lastFixAtMs 100000 and now 131000 give an age of 31000, which is over
            // 30000, so the round is skipped. The warning is not logged again until a fresh fix
            // resets staleWarned.
            if (ageMs > FIX_MAX_AGE_MS) {
                if (!staleWarned) {
                    Log.w("galnevia", "集结上报:定位已 ${ageMs / 1000}s 没更新,停发旧点")
                    staleWarned = true
                }
                continue
            }
            staleWarned = false
            // A radius of 0 or less is sent as null accuracy.
            val acc: Double? = loc.radius.takeIf { it > 0f }?.toDouble()
            // 两次上报至少间隔 2.5s。
            if (System.currentTimeMillis() - lastPingAt < 2500) continue
            // A negative speed means unknown and is sent as null.
            val speedKmh: Double? = loc.speed.takeIf { it >= 0 }?.toDouble()
            val heading: Double? = loc.direction.takeIf { it >= 0 }?.toDouble()  // 取不到(负值)时传 null
            val body = pingBody(
                lat = loc.latitude,
                lon = loc.longitude,
                speedKmh = speedKmh,
                headingDeg = heading,
                accuracyM = acc,
                coarse = !hasFineLocation(),
                batteryPct = batteryPercent(),
                mock = fix.mock,
            ) ?: continue
            try {
                val next = Api.service.rallyPing(rideId, body)
                lastPingAt = System.currentTimeMillis()
                // 服务端标记 disabled:停止共享。
                if (next.disabled == true) {
                    val notice = next.notice ?: "位置共享已暂停"
                    RallyLive.disable(rideId, notice)
                    RallyVoice.terminal(RallyVoice.Kind.SHARE_STOPPED, "位置共享已暂停,你的位置不再发给队友")
                    stopWithTerminal(null)
                    return@launch
                }
                // trackPending takes this response first, then diff reads pendingHeldMs and
                // compares the old snapshot with the response before publish replaces it.
                RallyLive.trackPending(next)
                val tokens = RallyVoice.diff(
                    RallyLive.snapshot,
                    next,
                    ProfileStore.accountId,
                    RallyLocalStore.naviArrivedAtEnd(rideId),
                    RallyLive.pendingHeldMs(),
                )
                // 发布前记下旧快照是否已出发,用来判断本次是否刚出发。
                val wasDeparted = RallyLive.snapshot?.departed ?: false
                RallyLive.publish(next)
                // The notice is shown only on the change from not departed to departed, and only
                // when needsDepartChoice is set. It is skipped if no navigation host is current.
                if (next.departed && !wasDeparted && next.needsDepartChoice) {
                    NaviActivityHost.current?.showTeamNotice("队伍已出发", false)
                }
                // Degraded mode is switched on at three failures, so it is cleared only in that
                // case and before the counter is reset.
                if (RallyLive.pingFailures >= 3) RallyVoice.setDegraded(false)  // 上报恢复:解除降级
                RallyVoice.enqueue(tokens)
                RallyLive.pingFailures = 0
                unauthorizedStreak = 0
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Non-HTTP errors such as network failures give a null code and fall to the else
                // branch.
                val code = (e as? HttpException)?.code()
                when (code) {
                    401 -> {
                        // The third consecutive 401 ends sharing with NEED_LOGIN; 401s separated
                        // by a success start counting again.
                        unauthorizedStreak += 1
                        if (unauthorizedStreak >= 3) {
                            RallyVoice.terminal(RallyVoice.Kind.SHARE_STOPPED, "登录已失效,位置共享已停止")
                            stopWithTerminal(RallyLive.Terminal.NEED_LOGIN); return@launch
                        }
                    }
                    404 -> {
                        RallyVoice.terminal(RallyVoice.Kind.SHARE_STOPPED, "你已不在这支队里,位置共享已停止")
                        // 404 and 410 also tell the intercom that the ride is gone, each with a
                        // different leave reason.
                        IntercomProvider.noteRideGone(rideId, IntercomLeaveReason.Removed)
                        stopWithTerminal(RallyLive.Terminal.NOT_MEMBER); return@launch
                    }
                    410 -> {
                        RallyVoice.terminal(RallyVoice.Kind.RALLY_CLOSED, "这次集结已结束,位置共享已停止")
                        IntercomProvider.noteRideGone(rideId, IntercomLeaveReason.Ended)
                        stopWithTerminal(RallyLive.Terminal.ENDED); return@launch
                    }
                    412 -> {
                        RallyVoice.terminal(RallyVoice.Kind.SHARE_STOPPED, "你的位置共享已停止,需要重新开启一次")
                        stopWithTerminal(RallyLive.Terminal.NEED_CONSENT); return@launch
                    }
                    // 429/400:本轮忽略,不停分享。
                    429, 400 -> Unit
                    403 -> {
                        // 账号被封时停止共享。
                        if (apiFailure(e, "")?.code == "account_banned" || SessionGate.banned) {
                            RallyVoice.terminal(RallyVoice.Kind.SHARE_STOPPED, "账号已被暂停使用,位置共享已停止")
                            stopWithTerminal(null); return@launch
                        }
                    }
                    else -> {
                        // 连续失败 3 次进入降级播报。
                        RallyLive.pingFailures += 1
                        // Example: three network errors in a row switch degraded announcements on.
                        // The counter lives on RallyLive.
                        if (RallyLive.pingFailures >= 3) RallyVoice.setDegraded(true)
                    }
                }
            }
        }
    }

    /** 以 [terminal] 结束共享并停掉服务。 */
    private fun stopWithTerminal(terminal: RallyLive.Terminal?) {
        if (terminal == RallyLive.Terminal.NEED_CONSENT) {
            RallyShareOffOutbox.enqueue(rideId, ProfileStore.accountId)
            // The flush uses a separate scope, so the scope.cancel in onDestroy, reached through
            // stopSelf, does not cancel it.
            CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
                runCatching { RallyShareOffOutbox.flush() }
            }
        }
        // NEED_LOGIN 时保留 lastSharingRideId。
        if (terminal != RallyLive.Terminal.NEED_LOGIN) RallyLocalStore.lastSharingRideId = null
        RallyLive.end(terminal)
        stopSelf()
    }

    private fun hasFineLocation(): Boolean = startFixHasFineLocation(this)

    /** 开启失败时撤销共享:排队 share-off,清 lastSharingRideId,结束 RallyLive 并记下失败原因。 */
    private fun rollbackShare(id: String, why: String) {
        // Queues a share-off for the ride and the current account, then flushes it on a detached
        // IO scope as start does.
        RallyShareOffOutbox.enqueue(id, ProfileStore.accountId)
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            runCatching { RallyShareOffOutbox.flush() }
        }
        RallyLocalStore.lastSharingRideId = null
        RallyLive.end()
        // The failure ride and reason are written after RallyLive.end.
        RallyLive.startFailureRideId = id
        RallyLive.startFailure = why
    }

    /** 电池百分比(0-100);取不到或越界返回 null。 */
    private fun batteryPercent(): Int? {
        val bm = getSystemService(BATTERY_SERVICE) as? BatteryManager ?: return null
        val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Values outside 0 to 100 are returned as null.
        return pct.takeIf { it in 0..100 }
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created on every build at low importance; re-creating an existing channel
        // is permitted.
        val ch = NotificationChannel(
            CHANNEL, "集结位置共享",
            NotificationManager.IMPORTANCE_LOW,
        )
        ch.description = "集结期间向队友共享位置时的常驻提示"
        nm.createNotificationChannel(ch)
        // 点通知回到集结页(带上 rideId)。
        val intent = MainActivity.ongoingNotificationIntent(this).putExtra(EXTRA_RIDE_ID, rideId)
        // FLAG_UPDATE_CURRENT with a fixed request code makes a later ride's extra replace the
        // earlier one in the same PendingIntent.
        val pi = PendingIntent.getActivity(
            this, NOTI_ID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL)
            .setContentTitle("正在向队友共享位置")
            .setContentText("点这里回集结页,可随时停止")
            .setSmallIcon(R.drawable.ic_stat_rally)
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }
}
