/*
 * Visibility rule for the north-reset key, taking rotation modulo 360 so that 359° counts as 1°
 * off north.
 */
package cn.galnevia.app.ui.map

import kotlin.math.abs

object HomeNorth {
  const val LABEL = "回到正北"
  const val HINT = "地图转正、取消俯视"
  const val SHOW_DEG = 1f

  /** 旋转（归一化后）或俯视角任一 ≥ SHOW_DEG 即算转过；NaN/infinite 折回 false。 */
  fun turned(rotate: Float, overlook: Float): Boolean =
    rotate.isFinite() && overlook.isFinite() && maxOf(abs(normalize(rotate)), abs(overlook)) >= SHOW_DEG

  const val HIDE_DELAY_MS = 600L
  const val RESET_MS = 400

  /** 归一化到 (−180,180]。 */
  fun normalize(a: Float): Float {
    // Kotlin's % keeps the dividend's sign: -190 stays -190 here and becomes 170 below, while 540
    // gives 180 and stays 180.
    var r = a % 360f
    if (r > 180f) r -= 360f
    if (r <= -180f) r += 360f
    return r
  }
}
