/*
 * Delayed task that clears debugFireTask before firing the first switch point through debugFire.
 */
package cn.galnevia.app.navi

internal class ScheduleDebugFireTask(
    private val delayS: Int,
) : Runnable {
    override fun run() {
        NaviRoadSwitcher.debugFireTask = null
        NaviDebug.note("调试:${delayS}s 自动触发第一个切换点")
        NaviRoadSwitcher.debugFire()
    }
}
