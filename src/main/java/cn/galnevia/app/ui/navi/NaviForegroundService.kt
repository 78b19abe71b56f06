/*
 * Runs a foreground service with an ongoing, low-importance notification while navigation is
 * active, so location and voice guidance keep working in the background. Callers use the
 * companion's start and stop, which wrap the platform calls and only log or ignore failures.
 * onStartCommand promotes the service with the notification from buildNotification and stops
 * itself if that promotion throws. The service cannot be bound and is not recreated by the system
 * after being killed.
 */
package cn.galnevia.app.ui.navi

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

/**
 * 导航期间的定位型前台 service:切到后台、熄屏后导航照常定位和播报。
 * 导航页起来时 [start],退出导航时 [stop]。
 */
class NaviForegroundService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground 失败(多半是没有定位权限)时不留着 service。
        runCatching { startForeground(NOTI_ID, buildNotification()) }.onFailure {
            Log.w("galnevia", "导航前台服务起不来: ${it.message}")
            stopSelf()
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service, so
        // it comes back only when start is called again.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(): Notification {
        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Registering a channel whose id already exists does not create a second one, so doing
        // this on every start is allowed.
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL, "导航", NotificationManager.IMPORTANCE_LOW).apply {
                description = "导航期间的常驻提示(熄屏后继续导航)"
            },
        )
        // 点通知回到 App,导航页在栈顶。
        val pi = PendingIntent.getActivity(
            this, NOTI_ID, MainActivity.ongoingNotificationIntent(this),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL)
            .setContentTitle("导航中")
            .setContentText("点这里回到导航")
            .setSmallIcon(R.drawable.ic_stat_navi)
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL = "wt_navi"
        private const val NOTI_ID = 4301

        fun start(ctx: Context) {
            // startForegroundService can throw, for example when newer Android versions refuse a
            // foreground start from the background; such a failure is only logged here.
            runCatching { ctx.startForegroundService(Intent(ctx, NaviForegroundService::class.java)) }
                .onFailure { Log.w("galnevia", "导航前台服务启动失败: ${it.message}") }
        }

        fun stop(ctx: Context) {
            runCatching { ctx.stopService(Intent(ctx, NaviForegroundService::class.java)) }
        }
    }
}
