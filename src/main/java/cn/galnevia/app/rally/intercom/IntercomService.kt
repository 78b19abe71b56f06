/*
 * Runs intercom as a microphone-type foreground service. Callers use the companion's start, which
 * checks RECORD_AUDIO and asks the system to start the service. onStartCommand then posts the
 * notification and enters the foreground, recording the outcome in the companion's volatile
 * inForeground and lastFailure fields for the UI to read. Exit comes either from the notification
 * action, which sends ACTION_EXIT back to this service, or from the task being removed. Both exit
 * paths call onExitRequested and then stop the service, and onDestroy clears the flags.
 */
package cn.galnevia.app.rally.intercom

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import cn.galnevia.app.MainActivity
import cn.galnevia.app.R

/**
 * 约伴对讲**前台服务**:以麦克风类型的前台服务运行,锁屏后麦克风可继续使用。
 *
 * 通知点开回约伴页;唯一动作「退出对讲」。退出时调用 [onExitRequested],再摘前台、停服务。
 */
class IntercomService : Service() {

    /**
     * STARTED only means the start request was accepted; whether the service actually reached the
     * foreground shows later in inForeground and lastFailure.
     */
    enum class StartResult { STARTED, NO_MIC_PERMISSION, REFUSED }

    /**
     * This value is kept across commands, so a later start without the extra reuses the earlier
     * ride id in the notification.
     */
    private var rideId: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    /**
     * `startForeground` 可能抛出多种异常:一律吞掉,记下原因、停掉服务。
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 通知「退出对讲」的 PendingIntent 直接发过来
        if (intent?.action == ACTION_EXIT) {
            // The exit intent returns before startForeground is called; requestExit removes any
            // existing notification and stops the service.
            requestExit("通知上的「退出对讲」")
            return START_NOT_STICKY
        }
        // A null intent, or one without the extra, keeps the previous rideId.
        rideId = intent?.getStringExtra(EXTRA_RIDE_ID) ?: rideId
        try {
            val n = buildNotification()
            // On API 29 and later the microphone type is passed explicitly through ServiceCompat;
            // older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= 29) {
                ServiceCompat.startForeground(
                    this, NOTI_ID, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                )
            } else {
                @Suppress("DEPRECATION")
                startForeground(NOTI_ID, n)
            }
        } catch (e: Throwable) {
            // Any Throwable is caught, not just the documented exceptions, so a refused foreground
            // start is recorded and the service stops instead of crashing.
            Log.w(TAG, "对讲前台服务起不来: ${e.javaClass.simpleName}: ${e.message}")
            lastFailure = "${e.javaClass.simpleName}: ${e.message}"
            inForeground = false
            stopSelf()
            return START_NOT_STICKY
        }
        // This is set only after startForeground has returned normally.
        inForeground = true
        // With START_NOT_STICKY the system does not recreate the service after killing it, so
        // intercom never resumes by itself.
        return START_NOT_STICKY
    }

    /**
     * **用户从最近任务划掉 app = 退出对讲**。
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // This runs the same exit path as the notification action before the base class handles
        // the removal.
        requestExit("App 被从最近任务划掉")
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Both flags are cleared here, so they also reset when the service is stopped through
        // stop(ctx).
        running = false
        inForeground = false
        super.onDestroy()
    }

    /**
     * 退出对讲:先调用退出回调(出错只记日志),再摘前台通知、停服务。
     */
    private fun requestExit(why: String) {
        Log.i(TAG, "退出对讲:$why")
        // The callback runs first, while the service is still in the foreground; if it throws, the
        // error is only logged and the service still stops.
        runCatching { onExitRequested?.invoke() }
            .onFailure { Log.w(TAG, "退出回调抛了: $it") }
        @Suppress("DEPRECATION")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun buildNotification(): Notification {
        // The channel is created on every notification build; creating a channel that already
        // exists with the same id is allowed by Android.
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL, "约伴对讲",
            NotificationManager.IMPORTANCE_LOW, // 静默,不打扰
        ).apply {
            description = "约伴对讲期间的常驻提示(锁屏后继续使用麦克风)"
            setShowBadge(false)
        })
        // 点通知体 = 回约伴页,带上当前路书 id
        val open = MainActivity.ongoingNotificationIntent(this)
        rideId?.let { open.putExtra(EXTRA_RIDE_ID, it) }
        // The two PendingIntents use different request codes, NOTI_ID and NOTI_ID + 1.
        // FLAG_UPDATE_CURRENT makes the notification carry the latest rideId.
        val pi = PendingIntent.getActivity(
            this, NOTI_ID, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // 唯一动作:退出对讲
        val exit = PendingIntent.getService(
            this, NOTI_ID + 1,
            Intent(this, IntercomService::class.java).setAction(ACTION_EXIT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL)
            .setContentTitle("约伴对讲中")
            .setContentText("正在使用麦克风 · 点这里回约伴页,可随时退出")
            .setSmallIcon(R.drawable.ic_stat_intercom)
            .setContentIntent(pi)
            .addAction(Notification.Action.Builder(
                android.graphics.drawable.Icon.createWithResource(this, R.drawable.ic_stat_intercom),
                "退出对讲", exit,
            ).build())
            .setOngoing(true) // 对讲期间不可划走
            .setCategory(Notification.CATEGORY_SERVICE)
            .apply {
                // From API 31 this asks the system to show the foreground notification immediately
                // rather than possibly deferring it.
                if (Build.VERSION.SDK_INT >= 31) {
                    setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                }
            }
            .build()
    }

    companion object {
        private const val TAG = "wt-intercom"
        private const val NOTI_ID = 4501
        private const val CHANNEL = "wt_intercom"
        private const val EXTRA_RIDE_ID = "rideId"
        private const val ACTION_EXIT = "cn.galnevia.INTERCOM_EXIT"

        /** 服务实例是否存活(onCreate 到 onDestroy 之间)。 */
        @Volatile var running: Boolean = false
            private set

        /** 服务是不是真起在前台(onStartCommand 里 startForeground 成功)。 */
        @Volatile var inForeground: Boolean = false
            private set

        /** 最近一次起前台失败的「类名: 消息」,给 UI 当症状。 */
        @Volatile var lastFailure: String? = null
            private set

        /** 退出对讲时调用的回调。 */
        @Volatile var onExitRequested: (() -> Unit)? = null

        /**
         * 启动对讲前台服务。起服务前先核 `RECORD_AUDIO`:没有授权时不启动。
         *
         * 回 [StartResult] 而非只回 Boolean:区分「没给麦克风权限」和「系统拒绝启动」。
         */
        @Suppress("SwallowedException")
        fun start(
            ctx: Context,
            rideId: String? = null,
        ): StartResult {
            // Cleared on every call so a failure from an earlier attempt is not shown again.
            lastFailure = null
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // The permission check runs in the caller's context and returns before any intent
                // reaches the service.
                return StartResult.NO_MIC_PERMISSION
            }
            val i = Intent(ctx, IntercomService::class.java).apply {
                if (rideId != null) putExtra(EXTRA_RIDE_ID, rideId)
            }
            try {
                // ContextCompat uses startForegroundService on API 26 and later, which obliges the
                // service to call startForeground promptly, and plain startService on older
                // versions.
                ContextCompat.startForegroundService(ctx, i)
            } catch (e: Throwable) {
                // 系统拒绝启动前台服务:记下原因
                Log.w(TAG, "对讲前台服务启动被拒: ${e.javaClass.simpleName}: ${e.message}")
                lastFailure = "${e.javaClass.simpleName}: ${e.message}"
                return StartResult.REFUSED
            }
            // STARTED means only that the call did not throw.
            return StartResult.STARTED
        }

        fun stop(ctx: Context) {
            // Any exception is discarded. Unlike the exit paths, this does not call
            // onExitRequested.
            runCatching { ctx.stopService(Intent(ctx, IntercomService::class.java)) }
        }
    }
}
