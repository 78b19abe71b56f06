// Stand-in for Baidu Navi SDK's com.baidu.navisdk.util.worker.lite.LiteWorker (not served): runs named jobs on the main thread after a delay.
package com.baidu.navisdk.util.worker.lite

import android.os.Handler
import android.os.Looper

object LiteWorker {
    private val main = Handler(Looper.getMainLooper())

    fun executeDelayed(task: NamedWorkerTask, delayMs: Long) {
        main.postDelayed(task, delayMs)
    }

    fun cancel(task: NamedWorkerTask) {
        main.removeCallbacks(task)
    }
}
