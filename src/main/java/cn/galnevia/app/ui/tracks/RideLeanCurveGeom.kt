/*
 * Builds the lean-angle chart's geometry: a degree range taken from the peak lambda, grid lines,
 * side-named labels, distance-axis steps and event positions along the track.
 */
package cn.galnevia.app.ui.tracks

import cn.galnevia.app.data.RideStats
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.data.TrackPoint
import java.util.ArrayList
import java.util.Locale
import kotlin.Pair
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

object RideLeanCurveGeom {
  const val BREAK_M = 150.0

  fun rangeDeg(stats: RideStats): Double {
    val peak = stats.curve.mapNotNull { it.lambda }.maxOfOrNull { abs(it) } ?: 0.0
    // Rounds the peak up to tens and clamps it to 40..60; a peak of 43 gives 50, no lambdas gives
    // 40.
    return min(60.0, max(40.0, ceil(peak / 10.0) * 10.0))
  }

  fun gridDeg(r: Double): List<Double> = listOf(r, r / 2, 0.0, -r / 2, -r)

  fun degLabel(a: Double): String = when {
    a > 0 -> "右 ${a.toInt()}°"
    a < 0 -> "左 ${(-a).toInt()}°"
    else -> "0°"
  }

  fun niceStepKm(totalKm: Double): Double {
    val nice = listOf(0.5, 1.0, 2.0, 5.0, 10.0, 20.0, 50.0, 100.0, 200.0, 500.0)
    // Picks the first step giving at most five ticks: 12 km gives 5.0, since 12/2 = 6 is too many;
    // past 5000 km it gives 1000.
    return nice.firstOrNull { totalKm / it <= 5.0 } ?: 1e3
  }

  fun kmLabel(km: Double): String =
    if (km == round(km)) "${km.toInt()} km" else "%.1f km".format(Locale.US, km)

  /**
   * Each event takes the cumulative distance at the first point whose time, converted from ms to
   * s, reaches it; events later than the last point are left out.
   */
  fun eventDistances(evs: List<RideStats.Event>, pts: List<TrackPoint>): List<Pair<RideStats.Event, Double>> {
    if (evs.isEmpty()) return emptyList()
    val sorted = evs.sortedBy { it.t }
    val out = ArrayList<Pair<RideStats.Event, Double>>()
    var d = 0.0
    var i = 0
    var prev: TrackPoint? = null
    for (p in pts) {
      // A gap point starts a new segment, so the jump across the gap adds no distance.
      if (prev != null && !p.gap) d += TrackMath.haversine(prev, p)
      prev = p
      val t = p.t / 1e3
      while (i < sorted.size && sorted[i].t <= t + 1e-6) {
        out.add(sorted[i] to d)
        i++
      }
    }
    return out
  }
}
