/*
 * Generates a synthetic ride of points one second apart by stepping east and north offsets along a
 * turning bearing, then summarises them into a RecordedTrack through TrackMath.
 */
package cn.galnevia.app.ui.tracks

import cn.galnevia.app.data.RecordedTrack
import cn.galnevia.app.data.TrackMath
import cn.galnevia.app.data.TrackPoint
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

object RideMotionFixture {
  fun points(): List<TrackPoint> {
    val list = ArrayList<TrackPoint>()
    val lat0 = 30.25
    val lng0 = 120.15
    val earthR = 6_371_008.8
    // Offsets in metres from the origin point
    var east = 0.0
    var north = 0.0
    var bearing = 0.0
    var t = 1_760_000_000_000L
    // Projects metre offsets to degrees around the origin, shrinking longitude by the cosine of
    // the origin latitude; altitude rises 0.02 m per metre north.
    fun emit(speedMS: Double) {
      list.add(
        TrackPoint(
          north / earthR * 180.0 / PI + lat0,
          lng0 + east / (cos(lat0 * PI / 180.0) * earthR) * 180.0 / PI,
          900.0 + north * 0.02,
          t,
          speed = speedMS,
        ),
      )
    }
    // Each step turns first, then moves v metres, because steps are one second apart.
    fun run(count: Int, turn: Double, speedAt: (Int) -> Double) {
      repeat(count) { i ->
        val v = speedAt(i)
        bearing += turn
        east += sin(bearing) * v
        north += cos(bearing) * v
        t += 1000
        emit(v)
      }
    }
    emit(15.0)
    run(40, 0.0) { 15.0 }
    run(21, 0.3) { 15.0 }
    run(20, 0.0) { 15.0 }
    run(18, -0.35) { 14.0 }
    run(20, 0.0) { 16.7 }

    // Slowdown and recovery: 13.0, 9.3 and 5.6 m/s, fifteen steps at 5.6, then 9.3, 13.0 and 16.7.
    run(3, 0.0) { 16.7 - 3.7 * (it + 1) }
    run(15, 0.0) { 5.6 }
    run(3, 0.0) { 5.6 + 3.7 * (it + 1) }
    run(40, 0.0) { 16.7 }
    return list
  }
  fun track(p: List<TrackPoint> = points()): RecordedTrack {
    // The default 181 points span 180 s; an empty list makes last() throw.
    val dur = ((p.last().t - p.first().t) / 1000).toInt()
    val s = TrackMath.summary(p, dur)
    return RecordedTrack(
      title = "骑行动态 · 夹具",
      createdAt = p.last().t,
      distanceM = s.distanceM,
      durationS = dur,
      maxSpeedKmh = TrackMath.maxSpeedKmh(p),
      avgSpeedKmh = s.avgSpeedKmh,
      ascentM = s.ascentM,
      pauseCount = s.pauseCount,
    )
  }
}
