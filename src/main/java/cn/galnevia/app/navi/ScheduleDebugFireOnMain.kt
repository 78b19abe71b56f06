/*
 * Arms a one-shot debug trigger. When switch points are pending and the run is simulated, it
 * consumes the debug delay and posts a ScheduleDebugFireTask after that many seconds. The task is
 * kept in debugFireTask.
 */
package cn.galnevia.app.navi

class ScheduleDebugFireOnMain(
    private val simulated: Boolean,
) : Runnable {
    override fun run() {
        if (NaviRoadSwitcher.pending.isEmpty()) return
        if (!simulated) {
            // 设了调试延时但这一趟是真实导航 → 不排定，秒数留给下一趟模拟导航
            NaviDebug.relayTestDelayS.takeIf { it > 0 }?.let {
                NaviDebug.note("自动触发切换点设了 $it 秒,但这一趟是真实导航 → 不排定(只对模拟导航生效,秒数留到下一趟模拟)")
                return
            }
            return
        }
        val s = NaviDebug.consumeRelayTestDelayS()
            .takeIf { it > 0 } ?: return
        val r = ScheduleDebugFireTask(s)
        NaviRoadSwitcher.debugFireTask = r
        // Seconds become milliseconds, e.g. 30 → 30000.
        NaviRoadSwitcher.main.postDelayed(r, s * 1000L)
        NaviDebug.note("调试:已排定 ${s}s 后自动触发第一个切换点")
    }
}
