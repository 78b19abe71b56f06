/*
 * Runnable that ends navigation after arrival and reads its flags from NaviActivity. While the
 * exit sheet is open it reposts itself on activity.main and leaves arrivalTask set, so the pending
 * retry stays tracked.
 */
package cn.galnevia.app.ui.navi

/** 到达终点后延迟退出导航：已结束、已出小结或接力中则放弃；退出面板展开时 2 s 后重试。 */
internal class NaviArrivalRunnable(private val activity: NaviActivity) : Runnable {
    override fun run() {
        if (activity.dead || activity.isFinishing || activity.isDestroyed
            || activity.summaryShown || activity.relaying) { activity.arrivalTask = null; return }
        // 退出面板仍开着时不打断用户，2 s 后再试。
        activity.exitSheet?.let { if (it.showing) { activity.main.postDelayed(this, 2000); return } }
        activity.arrivalTask = null
        // quietExit 时不出小结，直接回集结页；否则出小结。
        if (activity.quietExit) activity.quitNavi(false, "到达集合点(R5:不出小结,回集结页)")
        else activity.quitNavi(true, "到达终点")
    }
}
