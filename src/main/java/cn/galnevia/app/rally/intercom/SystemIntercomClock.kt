/*
 * Implements IntercomClock with the boot-relative elapsed-realtime clock, running scheduled blocks
 * on the main thread.
 */
package cn.galnevia.app.rally.intercom

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlin.math.max

/** 系统时钟;调度绑主线程,计时回调总在主线程上执行。 */
class SystemIntercomClock : IntercomClock {
    private val main = Handler(Looper.getMainLooper())

    override fun nowMs(): Long = SystemClock.elapsedRealtime()

    override fun schedule(afterSeconds: Double, block: () -> Unit): IntercomCancellable {
        val work = Runnable { block() }
        // Negative delays run at once; 1.5 s becomes 1500 ms. Each call gets its own Runnable, so
        // a cancel removes only that block.
        main.postDelayed(work, (max(0.0, afterSeconds) * 1000).toLong())
        return IntercomCancellable { main.removeCallbacks(work) }
    }
}
