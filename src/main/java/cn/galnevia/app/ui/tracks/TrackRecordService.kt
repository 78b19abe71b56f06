/*
 * Runs track recording as a foreground service. onStartCommand first puts the service in the
 * foreground with an ongoing notification. startLocating then creates the LocationClient, forwards
 * every location callback to TrackRecorder.onFix, and attaches a LocationWatchdog whose restart
 * lambda stops and restarts that same client. client and watchdog are the service's only state,
 * and onDestroy releases them. The companion start and stop wrap the platform calls in
 * runCatching. Each failure path in this file reports to TrackRecorder.fail.
 */
package cn.galnevia.app.ui.tracks

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import cn.galnevia.app.MainActivity
import cn.galnevia.app.R
import cn.galnevia.app.data.BaiduLocating
import cn.galnevia.app.data.LastFix
import cn.galnevia.app.data.LocationWatchdog
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient

/**
 * 录制前台 service。
 *
 * 前台 service 持 LocationClient,onReceiveLocation 把每个 fix 推给 [TrackRecorder]。
 * service 销毁时释放 LocationClient 和 watchdog。
 */
class TrackRecordService : Service() {

    /**
     * Set only after locating has been set up, so it also serves as the "already recording" flag.
     */
    private var client: LocationClient? = null
    private var watchdog: LocationWatchdog? = null

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it, and recording resumes only through an explicit start.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start intent while recording is ignored, so a second client and watchdog are
        // never created.
        if (client != null) return START_NOT_STICKY
        // startForeground 失败时不开始录制,回一条提示让用户授权后再试。
        try {
            // A service launched with startForegroundService must call startForeground promptly,
            // so this runs before any locating work.
            startForeground(NOTI_ID, buildNotification())
        } catch (e: Exception) {
            Log.w("galnevia", "录制前台服务起不来(多半是定位权限没给): ${e.message}")
            TrackRecorder.fail("没能开始记录,请确认已允许野径使用位置信息后重试")
            stopSelf()
            return START_NOT_STICKY
        }
        startLocating()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The watchdog goes first because its restart lambda captures the client and calls start
        // on it.
        watchdog?.stop()
        watchdog = null
        client?.stop()
        client = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startLocating() {
        // 创建 LocationClient 失败时提示用户并结束 service。
        val c = try { LocationClient(applicationContext) } catch (e: Throwable) { null }
        if (c == null) {
            TrackRecorder.fail("定位还没准备好,请重启 App 后再试")
            stopSelf()
            return
        }
        c.registerLocationListener(object : BDAbstractLocationListener() {
            override fun onReceiveLocation(loc: BDLocation?) {
                // mark runs before the null check, so even a null callback counts as activity for
                // the watchdog.
                watchdog?.mark()
                loc ?: return
                TrackRecorder.onFix(
                    lat      = loc.latitude,
                    lon      = loc.longitude,
                    altitude = loc.altitude,
                    hasAlt   = loc.hasAltitude(),
                    speed    = loc.speed,
                    hasSpeed = loc.hasSpeed(),
                    accuracy = loc.radius,
                    fixTime  = loc.timeStamp,
                    locType  = loc.locType,
                    usable   = LastFix.usable(loc),
                )
            }
        })
        // 录制用 1 秒间隔采样。
        c.locOption = BaiduLocating.trackingOption(scanSpanMs = 1000, needAltitude = true)
        client = c
        c.start()
        // watchdog 在定位长时间无回调时 stop+start 重启定位。
        val wd = LocationWatchdog(
            tag = "录制",
            restart = {
                c.stop()
                c.start()
            },
        )
        // Until watchdog is assigned on the next line, the listener's watchdog?.mark() does
        // nothing.
        wd.start()
        watchdog = wd
    }

    private fun buildNotification(): Notification {
        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL,
            "记录骑行轨迹",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "记录轨迹期间的常驻提示(熄屏后继续定位)"
        }
        // Creating a channel with an existing id does not duplicate it, so this runs on every
        // start without a check.
        mgr.createNotificationChannel(channel)

        // 点通知回到 MainActivity,并直接切到轨迹记录页。
        val contentIntent = MainActivity.ongoingNotificationIntent(this)
            .putExtra("wt_open_track_record", true)
        // NOTI_ID doubles as the request code. FLAG_UPDATE_CURRENT refreshes the extras of an
        // existing PendingIntent with that code.
        val pi = PendingIntent.getActivity(
            this, NOTI_ID, contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // setOngoing keeps the notification from being swiped away while recording.
        return Notification.Builder(this, CHANNEL)
            .setContentTitle("随便溜溜(巡航)")
            .setContentText("记录中 · 点这里回到记录页,可随时结束")
            .setSmallIcon(R.drawable.ic_stat_track)
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL = "wt_track_recording"
        private const val NOTI_ID = 4401

        /**
         * 用 startForegroundService 启动录制 service;启动被拒时提示用户。
         */
        fun start(ctx: Context) {
            val intent = Intent(ctx, TrackRecordService::class.java)
            // startForegroundService can throw when the system refuses the start. The failure is
            // logged and reported instead of propagating to the caller.
            val r = runCatching { ctx.startForegroundService(intent) }
            if (r.isFailure) {
                Log.w("galnevia", "录制前台服务启动失败: ${r.exceptionOrNull()?.message}")
                TrackRecorder.fail("没能开始记录,请确认已允许野径使用位置信息后重试")
            }
        }

        fun stop(ctx: Context) {
            // Any exception from stopService is swallowed, so callers never see a failure here.
            runCatching { ctx.stopService(Intent(ctx, TrackRecordService::class.java)) }
        }
    }
}
