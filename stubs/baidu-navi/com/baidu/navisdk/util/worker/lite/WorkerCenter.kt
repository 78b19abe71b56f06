// Stand-in for Baidu Navi SDK's com.baidu.navisdk.util.worker.lite.WorkerCenter (not served): posts named jobs; a repost of a pending job replaces it.
package com.baidu.navisdk.util.worker.lite

object WorkerCenter {
    fun postDelayed(task: NamedWorkerTask, delayMs: Long) {
        LiteWorker.cancel(task)
        LiteWorker.executeDelayed(task, delayMs)
    }
}
