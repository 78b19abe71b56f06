/*
 * Pure decision rules for the my-location key, with no state of their own. Callers pass current
 * flags and measurements (following, fix, heading sensor, recording, center distance, gesture
 * deltas) and get back an enum, a flag, a zoom or a text triple to act on. Non-finite inputs
 * always land on the branch that leaves or avoids follow mode.
 */
package cn.galnevia.app.ui.map

import cn.galnevia.app.data.TrackMath
import kotlin.math.abs
import kotlin.math.max

/**
 * 定位键（「我的位置」）的判定逻辑：点按路由、定位后的朝向处理、跟随态去留、恢复同步与 a11y 文案。
 */
object HomeLocateRule {

  // ── 文案（键面 a11y 值/提示也复用这里）──
  const val LABEL = "我的位置"
  const val VALUE_FOLLOWING = "跟随朝向"
  const val ACTION_FOLLOW = "切换为跟随朝向,地图随手机转动"
  const val ACTION_RECENTER = "回到我的位置"
  const val ACTION_NORTH = "切换为北朝上"
  const val NO_HEADING_TOAST = "这台手机没有方向传感器,无法跟随朝向"

  // ── 常数 ──
  const val STEP_MS = 300

  /** 跟随朝向的最小缩放 */
  const val FOLLOW_MIN_ZOOM = 17f

  const val ENTER_MS = 400

  /** 航向差小于它不推进 */
  const val MIN_TURN_DEG = 5.0
  const val MIN_INTERVAL_MS = 300L

  /** 跟随态的手势退出阈值 */
  const val EXIT_DRIFT_DP = 24f
  /**
   * Rotation is compared strictly and drift inclusively: a gesture turning 0.9° with 24 dp drift
   * keeps following, while 1° or 24.1 dp exits.
   */
  const val EXIT_ROT_DEG = 1f

  /** 中心点距本人点多近算「点上了人」 */
  const val CENTERED_DP = 24f

  // ── 纯逻辑 ──

  enum class Tap {
    NO_FIX, PAN, ENTER, EXIT, NO_HEADING
  }

  /**
   * 键点按路由。跟随中 → EXIT；无定位 → NO_FIX；录制中或已点上了人 → 进跟随，
   * 无方向传感器时给 NO_HEADING；其余（含 centerDistDp 为 null/NaN/∞）→ PAN。
   */
  fun tap(
    following: Boolean,
    hasFix: Boolean,
    centerDistDp: Float?,
    hasHeading: Boolean = true,
    tracking: Boolean = false
  ): Tap = when {
    // Branch order matters: following is checked before every other flag, so a tap while following
    // exits even without a fix.
    following -> Tap.EXIT
    !hasFix -> Tap.NO_FIX
    // 录制中不看距离，直接进跟随
    tracking -> if (hasHeading) Tap.ENTER else Tap.NO_HEADING
    // 已点上了人，就别再飞一次了（→ ENTER）
    centerDistDp != null && centerDistDp.isFinite() && centerDistDp <= CENTERED_DP -> {
      if (hasHeading) Tap.ENTER else Tap.NO_HEADING
    }
    else -> Tap.PAN
  }

  /**
   * 定位到来时的朝向处理：
   * - following：HEADING
   * - tracking：NORTH
   * - 其余：FAR_ONCE
   */
  enum class FixFollow {
    HEADING, NORTH, FAR_ONCE
  }

  /**
   * following is checked first, so when both flags are true the result is HEADING.
   */
  fun onFix(following: Boolean, tracking: Boolean): FixFollow = when {
    following -> FixFollow.HEADING
    tracking -> FixFollow.NORTH
    else -> FixFollow.FAR_ONCE
  }

  /**
   * 手势后是否保持跟随：|dRot| 小于阈值且漂移不超阈值 → 留；NaN/infinite 一律退出。
   */
  fun keepFollowingAfterGesture(dRotDeg: Float, driftDp: Float): Boolean =
    abs(dRotDeg).isFinite() && driftDp.isFinite() && abs(dRotDeg) < EXIT_ROT_DEG && driftDp <= EXIT_DRIFT_DP

  /**
   * 恢复时与偏好同步：偏好 false 且在跟随 → EXIT；偏好 true 且未跟随、点上了人、有定位与方向 → ENTER。
   * pref null = 尚无偏好值。
   */
  enum class Sync { NONE, ENTER, EXIT }

  /**
   * A null pref returns NONE before any other flag is read. ENTER needs all four conditions, so a
   * missing fix or heading leaves the state unchanged.
   */
  fun syncOnResume(
    pref: Boolean?,
    following: Boolean,
    onMe: Boolean,
    hasFix: Boolean,
    hasHeading: Boolean
  ): Sync = when {
    pref == null -> Sync.NONE
    !pref && following -> Sync.EXIT
    pref && !following && onMe && hasFix && hasHeading -> Sync.ENTER
    else -> Sync.NONE
  }

  /**
   * 航向步进：差 <5° 不推；最新航向为 NaN 时弃帧，保留已应用值。
   */
  data class StepTurn(val deg: Float, val turned: Boolean)

  /**
   * Returns the heading to apply and whether it changed. If applied is NaN, nothing has been
   * applied yet, so the latest reading is taken at once.
   */
  fun stepTurn(latest: Float, applied: Float): StepTurn = when {
    /**
     * Checked before applied, so a NaN reading never replaces a valid heading.
     */
    latest.isNaN() -> StepTurn(applied, false)
    /**
     * When the TrackMath.angleDeltaDeg delta is 3, the result is (applied, false); when it is 5 or
     * more, the result is (latest, true).
     */
    applied.isNaN() || TrackMath.angleDeltaDeg(applied.toDouble(), latest.toDouble()) >= MIN_TURN_DEG ->
      StepTurn(latest, true)
    else -> StepTurn(applied, false)
  }

  /** 进入跟随的缩放：max(当前, FOLLOW_MIN_ZOOM)——缩外了才缩内，更近不动；NaN/infinite 取 FOLLOW_MIN_ZOOM。 */
  fun enterZoom(current: Float): Float =
    if (current.isInfinite() || current.isNaN()) FOLLOW_MIN_ZOOM else max(current, FOLLOW_MIN_ZOOM)

  /**
   * 键面 a11y：跟随→「切换为北朝上」；点上了人且有方向传感器→「切换为跟随朝向」；其余→「回到我的位置」。
   */
  fun a11y(following: Boolean, onMe: Boolean, hasHeading: Boolean = true): A11y = when {
    // Only the following state fills value; the other two branches leave it empty.
    following -> A11y(LABEL, VALUE_FOLLOWING, ACTION_NORTH)
    // Without a heading sensor, a centered user is offered recenter rather than follow, in line
    // with tap returning NO_HEADING.
    onMe && hasHeading -> A11y(LABEL, "", ACTION_FOLLOW)
    else -> A11y(LABEL, "", ACTION_RECENTER)
  }

  /** 跟随或录制中，双击以屏幕中心为缩放点。 */
  fun doubleTapZoomsAtCenter(following: Boolean, tracking: Boolean): Boolean =
    following || tracking

  // 首次定位时是否恢复跟随：偏好为跟随、当前未跟随、用户未做过手势且有方向传感器。
  fun restoreOnFirstFix(pref: Boolean, following: Boolean, userGestured: Boolean, hasHeading: Boolean): Boolean =
    pref && !following && !userGestured && hasHeading

  /**
   * The label, state value and action hint announced for the location key.
   */
  data class A11y(val label: String, val value: String, val action: String)
}
