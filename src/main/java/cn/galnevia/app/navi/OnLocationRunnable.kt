package cn.galnevia.app.navi

import android.location.Location
import android.os.SystemClock

/**
 * Handles a car location: remembers it, marks rider vias within 300 m as passed and fires
 * the next switch point once the car is within its near radius.
 */
internal class OnLocationRunnable(private val lat: Double, private val lon: Double) : Runnable {
    override fun run() {
        // With nothing pending, the car position is not recorded either.
        val target = NaviRoadSwitcher.pending.firstOrNull() ?: return
        // 过滤无效坐标与 (0,0) 初值
        if (lat.isInfinite() || lat.isNaN() || lon.isInfinite() || lon.isNaN() || (lat == 0.0 && lon == 0.0)) return
        val pt = RelayPt(lat, lon)
        NaviRoadSwitcher.lastCar = pt
        NaviRoadSwitcher.lastCarAtMs = SystemClock.elapsedRealtime()
        NaviRoadSwitcher.markRiderPassed(pt, RiderViaBook.PASSED_M, "车到 300 m 内")

        // distanceBetween writes the metres into element 0.
        val distanceArray = floatArrayOf(0f)
        Location.distanceBetween(lat, lon, target.lat, target.lon, distanceArray)
        // The radius is inclusive: a distance equal to nearM fires.
        if (distanceArray[0] <= target.nearM) NaviRoadSwitcher.apply(SwitchTrigger.LOCATION)
    }
}
