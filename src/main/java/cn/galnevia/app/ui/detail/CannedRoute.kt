package cn.galnevia.app.ui.detail

import cn.galnevia.app.data.AiPlanPt
import kotlin.math.cos
import kotlin.math.hypot

/* ── Canned detail-guide routes ──
 * Local geometry in metres, offset-relative to LAT0/LON0. Each route is split into 3 segments;
 * `fix` is the pin position, or null when there is no fix. */
private class CannedRoute(
    val segs: List<List<AiPlanPt>>,
    val fix: AiPlanPt?,
    val distanceM: Int,
    val durationS: Int,
) {
    companion object {
        private const val LAT0 = 31.0
        private const val LON0 = 118.0
        /**
         * Metres to degrees: 110540 m per degree of latitude, with longitude scaled by cos(31°),
         * so 1000 m north adds about 0.00905°.
         */
        private fun pt(xM: Double, yM: Double) = AiPlanPt(LAT0 + yM / 110540.0, LON0 + xM / (cos(Math.toRadians(LAT0)) * 111320.0))
        private fun line(vararg xy: Double): List<AiPlanPt> {
            val out = mutableListOf<AiPlanPt>()
            // Needs at least one x,y pair. Each leg stops short of its end point, which the next
            // leg or the final add supplies.
            for (j in 0 until xy.size / 2 - 1) {
                val x1 = xy[2 * j]; val y1 = xy[2 * j + 1]; val x2 = xy[2 * j + 2]; val y2 = xy[2 * j + 3]
                // one point roughly every 400 m, at least one per leg
                val ns = (hypot(x2 - x1, y2 - y1) / 400.0).toInt().coerceAtLeast(1)
                for (i in 0 until ns) { out.add(pt(x1 + (x2 - x1) * i / ns, y1 + (y2 - y1) * i / ns)) }
            }
            out.add(pt(xy[xy.size - 2], xy[xy.size - 1]))
            return out
        }

        // Adjacent segments share their boundary point.
        private fun split3(pts: List<AiPlanPt>): List<List<AiPlanPt>> {
            // The square route yields 181 points, so a=60 and b=120, giving segments 0..60,
            // 60..120 and 120..180.
            val a = pts.size / 3; val b = pts.size * 2 / 3
            return listOf(pts.subList(0, a + 1), pts.subList(a, b + 1), pts.subList(b, pts.size))
        }

        fun of(kind: String): CannedRoute {
            val inRoute = split3(line(0.0, 0.0, 20000.0, 0.0, 20000.0, 16000.0, 0.0, 16000.0, 0.0, 0.0))
            val oneLine = split3(line(0.0, 0.0, 60000.0, 0.0))
            // Any unlisted kind gets the default pin.
            return when (kind) {
                "near" -> CannedRoute(inRoute, pt(100.0, 100.0), 72000, 8000)
                "oneway" -> CannedRoute(oneLine, pt(20000.0, 3000.0), 60000, 6000)
                "ineligible" -> CannedRoute(oneLine, pt(3500.0, 5000.0), 60000, 6000)
                "none", "locating", "denied" -> CannedRoute(inRoute, null, 72000, 8000)
                else -> CannedRoute(inRoute, pt(23000.0, 8000.0), 72000, 8000)
            }
        }
    }
}
