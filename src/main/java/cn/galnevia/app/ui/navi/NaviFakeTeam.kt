/*
 * Builds a fake team whose positions and states depend only on an Origin and the current time,
 * with no stored state. stepAt turns elapsed time into a step count. position moves each Mate by
 * its side and ahead offsets using two great-circle offsets. members wraps the result in
 * RallyMember records with a per-kind state and age. barSnapshot fills the team bar with fixed
 * route progress, and gatherSnapshot returns a fixed meeting scene that uses no origin.
 */
package cn.galnevia.app.ui.navi

import cn.galnevia.app.data.RallyMember
import cn.galnevia.app.data.RallySnapshot
import cn.galnevia.app.ui.rally.TeamEnv
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * 假队友车队 — 5 台虚构车（动/停/断/救/偏各一），为地图车标与车队条提供假数据。
 * 队友按固定 [STEP_MS] 一步步进（[stepAt]），MOVING 每步沿行车方向前进 [DRIFT_M]。
 */
internal object NaviFakeTeam {

  /** 假队友的类型。 */
  enum class Kind { MOVING, PARKED, STALE, SOS, OFF_ROUTE }

  /**
   * 虚拟队友。[aheadM] 沿行车方向离基准点多少米，[sideM] 向右偏多少米（负值向左）。
   */
  class Mate(
    val id: String,
    val nick: String,
    val kind: Kind,
    val aheadM: Double,
    val sideM: Double,
    /** 车队条上的初始位置（0..1）。 */
    val barRatio: Double,
    /** 车队条上每步增加的比例，最多计 [BAR_CREEP_MAX_STEPS] 步。 */
    val barCreep: Double = 0.0,
  )

  /** 假车队的基准点：[bearingDeg] 为行车方向（度）。 */
  class Origin(
    val lat: Double,
    val lon: Double,
    val bearingDeg: Double,
    /** 起始时刻（ms），用于计算步数与经过秒数。 */
    val atMs: Long,
  )

  /** 5 台假队友，各类型一台。 */
  val MATES: List<Mate> = listOf(
    Mate("wt-fake-moving", "动哥", Kind.MOVING, aheadM = 260.0, sideM = 0.0, barRatio = 0.60, barCreep = 0.004),
    Mate("wt-fake-parked", "停哥", Kind.PARKED, aheadM = 110.0, sideM = 130.0, barRatio = 0.22),
    Mate("wt-fake-stale", "断哥", Kind.STALE, aheadM = 190.0, sideM = -130.0, barRatio = 0.06),
    Mate("wt-fake-sos", "救哥", Kind.SOS, aheadM = 330.0, sideM = 70.0, barRatio = 0.86),
    Mate("wt-fake-off", "偏哥", Kind.OFF_ROUTE, aheadM = 80.0, sideM = -230.0, barRatio = 0.36),
  )

  /** 车队条前进最多计的步数。 */
  private const val BAR_CREEP_MAX_STEPS = 60

  /** 队友步进间隔（ms）。 */
  const val STEP_MS: Long = 3000L

  /** MOVING 队友每步前进的距离（m）。 */
  const val DRIFT_M = 10.0

  /** 车队条上「我」的位置（0..1）。 */
  const val BAR_ME_RATIO = 0.4

  /** 车队条对应的路线总长（km）。 */
  const val BAR_ROUTE_KM = 20.0

  /** 方位角兜底：非有限值或不在 0..360 内时取 0。 */
  fun sanitizeBearing(deg: Float): Double =
    if (!deg.isNaN() && !deg.isInfinite() && deg >= 0f && deg <= 360f) deg.toDouble() else 0.0

  /**
   * Division rounds down, so 7,500 ms after atMs gives step 2. A time earlier than atMs is clamped
   * to step 0.
   */
  fun stepAt(origin: Origin, nowMs: Long): Int =
    ((nowMs - origin.atMs) / STEP_MS).toInt().coerceAtLeast(0)

  /**
   * Uses the same rounding, so 7,500 ms gives 7 s.
   */
  private fun elapsedSec(origin: Origin, nowMs: Long): Int =
    ((nowMs - origin.atMs) / 1000).toInt().coerceAtLeast(0)

  /**
   * 球面推点：起点 (lat, lon) 沿 [bearingDeg]（0 = 正北，顺时针）前进 [meters]，
   * 返回 (lat, lon)。标准大圆公式。
   */
  fun offset(lat: Double, lon: Double, bearingDeg: Double, meters: Double): Pair<Double, Double> {
    // 地球半径 6371 km
    val angular = meters / 6.371e6
    // angular is the arc in radians, so 1,000 m gives about 0.000157 rad. Degrees are converted to
    // radians for the trig functions and back at the end.
    val bearingRad = bearingDeg * PI / 180.0
    val lat1 = lat * PI / 180.0
    val lon1 = lon * PI / 180.0
    val lat2 = asin(sin(lat1) * cos(angular) + cos(lat1) * sin(angular) * cos(bearingRad))
    val lon2 = lon1 + atan2(
      sin(bearingRad) * sin(angular) * cos(lat1),
      cos(angular) - sin(lat1) * sin(lat2),
    )
    return lat2 * 180.0 / PI to lon2 * 180.0 / PI
  }

  /** 沿行车方向的距离（m）：MOVING 每步再加 [DRIFT_M]。 */
  private fun alongM(m: Mate, step: Int): Double =
    m.aheadM + if (m.kind == Kind.MOVING) step * DRIFT_M else 0.0

  /** 第 [step] 步时某台车的坐标 (lat, lon)：先向右偏 sideM，再沿行车方向前进。 */
  fun position(origin: Origin, m: Mate, step: Int): Pair<Double, Double> {
    // Bearings run clockwise, so bearing plus 90 points right and a negative sideM moves left. For
    // example, the OFF_ROUTE mate goes 230 m left, then 80 m forward along the original bearing.
    val right = offset(origin.lat, origin.lon, origin.bearingDeg + 90.0, m.sideM)
    return offset(right.first, right.second, origin.bearingDeg, alongM(m, step))
  }

  /**
   * SOS still reports riding and is flagged only through the needsHelp field.
   */
  private fun stateOf(m: Mate): String = when (m.kind) {
    Kind.STALE -> "offline"
    Kind.OFF_ROUTE -> "off_route"
    Kind.MOVING, Kind.PARKED, Kind.SOS -> "riding"
  }

  /**
   * A STALE mate looks older as time passes: after 40 s it reports 300 s. Every other kind always
   * reports 5 s.
   */
  private fun agoOf(m: Mate, elapsedSec: Int): Int = when (m.kind) {
    // 断线的车：更新时间随经过时间一起变旧
    Kind.STALE -> elapsedSec + 260
    Kind.MOVING, Kind.PARKED, Kind.SOS, Kind.OFF_ROUTE -> 5
  }

  /** 第 [step] 步时的假车队成员（带地图坐标）。 */
  fun members(origin: Origin, step: Int, nowMs: Long): List<RallyMember> {
    // elapsed comes from nowMs and does not depend on step, so a caller can pass a step and time
    // that disagree. For example, the MOVING mate at step 10 sits at 260 + 100 = 360 m ahead.
    val elapsed = elapsedSec(origin, nowMs)
    return MATES.map { m ->
      val (lat, lon) = position(origin, m, step)
      // Non-SOS mates carry needsHelp = null, not false.
      RallyMember(
        userId = m.id,
        nickname = m.nick,
        state = stateOf(m),
        rideState = "riding",
        hasLocation = true,
        needsHelp = if (m.kind == Kind.SOS) true else null,
        updatedAgoSec = agoOf(m, elapsed),
        lat = lat,
        lon = lon,
        speedKmh = if (m.kind == Kind.MOVING) 12.0 else 0.0,
        headingDeg = origin.bearingDeg,
      )
    }
  }

  /**
   * 假车队的 [TeamEnv]：第二个函数对 MATES[1] 返回 elapsedSec + 180，其余为 0。
   */
  fun env(elapsedSec: Int): TeamEnv = TeamEnv(
    { it.updatedAgoSec },
    { id -> if (id == MATES[1].id) elapsedSec + 180 else 0 },
    { it.progressKm },
  )

  /**
   * 车队条用的快照：「我」固定在 [BAR_ME_RATIO] 处，队友按 barRatio + barCreep 推进。
   */
  fun barSnapshot(step: Int, elapsedSec: Int, meUserId: String?): RallySnapshot {
    // "Me" sits at 0.4 × 20 = 8 km and falls back to ID_ME when no user id is given.
    val mePing = RallyMember(
      userId = meUserId ?: ID_ME, nickname = "我",
      state = "riding",
      rideState = "riding",
      hasLocation = true,
      updatedAgoSec = 0,
      speedKmh = 30.0,
      progressKm = BAR_ME_RATIO * BAR_ROUTE_KM,
    )
    val team = MATES.map { m ->
      val ratio = (m.barRatio + m.barCreep * step.coerceAtMost(BAR_CREEP_MAX_STEPS)).coerceIn(0.0, 1.0)
      RallyMember(
        userId = m.id, nickname = m.nick, state = stateOf(m), rideState = "riding",
        hasLocation = true,
        needsHelp = if (m.kind == Kind.SOS) true else null,
        updatedAgoSec = agoOf(m, elapsedSec),
        speedKmh = if (m.kind == Kind.MOVING) 40.0 else 0.0,
        progressKm = ratio * BAR_ROUTE_KM,
      )
    }
    // "Me" is always the first member, ahead of the five mates.
    return RallySnapshot(
      rallyState = "riding",
      progressAvailable = true,
      routeDistanceKm = BAR_ROUTE_KM,
      members = listOf(mePing) + team,
      myRideState = "riding",
    )
  }

  /**
   * 集合场景用的快照：集合点固定，成员含已到达、求救、较远与未定位各类。
   */
  fun gatherSnapshot(meUserId: String?): RallySnapshot {
    // All located members share the coordinates 30.1, 119.4, so only distToMeetKm tells them
    // apart.
    val team = listOf(
      gatherSnapshotMember(meUserId ?: ID_ME, nick = "我", dist = 1.2),
      gatherSnapshotMember("wt-fake-g-arr1", nick = "到哥", dist = 0.1, arrived = true),
      gatherSnapshotMember("wt-fake-g-arr2", nick = "近哥", dist = 0.2, arrived = true),
      gatherSnapshotMember("wt-fake-g-sos", nick = "救哥", dist = 2.2, sos = true),
      gatherSnapshotMember("wt-fake-g-far", nick = "远哥", dist = 4.0),
      // 未定位：无坐标、无距离
      gatherSnapshotMember("wt-fake-g-off", nick = "未哥", dist = null, located = false),
    )
    // arrivedCount is fixed at 2 to match the two members marked arrived, so it must change if
    // that list changes.
    return RallySnapshot(
      meetLat = 30.16,
      meetLon = 119.44,
      members = team,
      arrivedCount = 2,
    )
  }

  /** 集合快照里的一名成员；[located] 为 false 时不带坐标、速度与更新时间。 */
  private fun gatherSnapshotMember(
    id: String, nick: String, dist: Double?,
    arrived: Boolean = false, located: Boolean = true, sos: Boolean? = null,
  ): RallyMember = RallyMember(
    userId = id, nickname = nick,
    state = "riding",
    rideState = "riding",
    arrivedAtMeet = arrived,
    hasLocation = located,
    needsHelp = sos,
    updatedAgoSec = if (located) 5 else null,
    lat = if (located) 30.1 else null,
    lon = if (located) 119.4 else null,
    speedKmh = if (located) 40.0 else null,
    distToMeetKm = dist,
  )

  /**
   * Used as the user id of "me" in both snapshots whenever meUserId is null.
   */
  const val ID_ME = "wt-fake-me"
}
