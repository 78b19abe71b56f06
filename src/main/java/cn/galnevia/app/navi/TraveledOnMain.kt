/*
 * Handles a traveled-distance update. It always stores m, then checks only the first pending
 * switch point. An expired approach retry with no switch in flight gives that point up. Otherwise
 * a firing distance signal applies a DISTANCE switch.
 */
package cn.galnevia.app.navi

class TraveledOnMain(
    private val m: Double,
) : Runnable {
    override fun run() {
        NaviRoadSwitcher.lastTraveledM = m
        val t = NaviRoadSwitcher.pending.firstOrNull() ?: return
        val retry = NaviRoadSwitcher.approachRetry
        if (retry != null && NaviRoadSwitcher.inFlight == null && t.approachFillers != null && retry.expired(m)) {  // 接近重试已超出里程 → 放弃这个切换点
            NaviRoadSwitcher.giveUpApproach(NaviRoadSwitcher.pending.removeAt(0), retry, "离开路线起点超过 10km")
            return
        }
        if (RelayViaPolicy.distanceSignalFires(m, t.atDistM, NaviRoadSwitcher.carDistTo(t), NaviRoadSwitcher.carAgeS(), t.nearM.toDouble(), NaviRoadSwitcher.carBefore(t), t.droppedByYaw)) {
            NaviRoadSwitcher.apply(SwitchTrigger.DISTANCE)
            return
        }
        // 里程过了计划 110% 但车还在切换点之前：不按里程切，同一个点只记一次
        val td = t.atDistM
        // Example: atDistM 20000 holds once m reaches 22000; distanceHeldNoted keeps this to one
        // note per point name.
        if (td > 0 && m >= td * 1.1 && NaviRoadSwitcher.distanceHeldNoted != t.name) {
            NaviRoadSwitcher.distanceHeldNoted = t.name
            NaviDebug.note("里程已过计划 110%(${(m / 1000).toInt()} / ${(td * 1.1 / 1000).toInt()} km)但车在切换点之前 ${((NaviRoadSwitcher.carDistTo(t) ?: 0.0) / 1000).toInt()} km → 不按里程切 @${t.name.ifBlank { "无名" }},等坐标")
        }
    }
}
