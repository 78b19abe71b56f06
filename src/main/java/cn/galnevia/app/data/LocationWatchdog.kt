/*
 * Polls on the main looper every five seconds and calls restart once no mark has arrived for
 * staleMs. start resets the timer and schedules the tick only if not already running, mark
 * refreshes the timestamp, and stop cancels the pending tick.
 */
package cn.galnevia.app.data

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

/**
 * 定位断流看门狗：超过 staleMs 没有收到定位就调用 restart 重启定位。
 */
class LocationWatchdog(
    private val tag: String,
    private val restart: () -> Unit,
    private val staleMs: Long = 20_000L,
) {
    /**
     * Volatile so a timestamp written by mark is seen by the tick running on the main looper.
     */
    @Volatile private var lastAt = 0L
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keeps repeated start calls from scheduling a second tick.
     */
    private var running = false

    /** 启动；从现在开始计时 */
    fun start() {
        lastAt = SystemClock.elapsedRealtime()
        if (!running) {
            running = true
            handler.postDelayed(tick, CHECK_MS)
        }
    }

    /** 收到定位，刷新计时 */
    fun mark() { lastAt = SystemClock.elapsedRealtime() }

    /** 停止检查 */
    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            val now = SystemClock.elapsedRealtime()
            if (now - lastAt >= staleMs) {
                Log.w("galnevia", "定位断流 ${(now - lastAt) / 1000}s,重启 $tag 的 LocationClient")
                // Resetting lastAt gives the restarted client a full staleMs before another
                // restart can fire.
                lastAt = now
                runCatching { restart() }.onFailure { Log.w("galnevia", "重启 $tag 定位失败: ${it.message}") }
            }
            // Reschedules after every check, including after a restart, so polling continues until
            // stop.
            handler.postDelayed(this, CHECK_MS)
        }
    }

    private companion object {
        const val CHECK_MS = 5_000L
    }
}
