/*
 * Connects the navigation page's callbacks to the controller. shown resets the simulate switches,
 * schedules the debug road switch, logs, and fires onStarted once. up confirms only trips that are
 * not simulated, and failed reports that the page did not open.
 */
package cn.galnevia.app.navi

import cn.galnevia.app.diag.DiagNaviEntry

/**
 * 导航页拉起回调:页面已显示、确认行程(up)、页面没能打开。
 */
class NaviLaunchHooks(
    private val simulate: Boolean,
    private val controller: NaviController,
    private val vehicle: NaviVehicle,
    private val warnFirst: Boolean,
    private val approachFirst: Boolean,
) : NaviEntry.Hooks {

    override fun shown() {
        // 模拟导航开关每次进页即重置,本趟是否模拟由 simulate 决定
        NaviDebugFlags.simulateNavi = false
        // The result is ignored; the call only clears any stored one-shot simulate switch.
        NaviDebug.consumeSimulateNavi()
        NaviRoadSwitcher.scheduleDebugFire(simulate)
        NaviDebug.note("导航开始:${NaviPlanMode.describe(controller.lastPrefer, vehicle)}" +
            " 模拟=${if (simulate) "开" else "关"} 终点=${controller.plan.destName}")
        controller.diagFeed(DiagNaviEntry.Event.PAGE_SHOWN)
        controller.onStarted?.let {
            it.invoke()
            controller.onStarted = null  // 仅回调一次
        }
    }

    override fun up() {
        if (!simulate) controller.confirmTrip(vehicle, warnFirst, approachFirst)
    }

    override fun failed() {
        controller.diagFeed(DiagNaviEntry.Event.NO_PAGE)
        controller.onFailed?.invoke("导航页没能打开,请返回重试")
    }
}
