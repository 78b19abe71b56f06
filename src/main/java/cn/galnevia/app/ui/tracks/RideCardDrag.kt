/*
 * Gesture math for the ride card: rubber-band offsets while dragging and whether the card ends up
 * expanded once released.
 */
package cn.galnevia.app.ui.tracks

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

object RideCardDrag {
  const val COMMIT_DP = 24f

  const val TOWARD_LIMIT_DP = 96f

  const val AGAINST_LIMIT_DP = 12f

  const val PROJECT_S = 0.5f

  const val FLING_DP = 80f

  const val ANIM_MS = 250

  /**
   * Saturates toward limit: x equal to limit gives limit/2, e.g. rubber(96, 96) = 48.
   */
  fun rubber(x: Float, limit: Float): Float =
    if (x == 0f) 0f else sign(x) * limit * (1f - 1f / (abs(x) / limit + 1f))

  /**
   * Drag toward the other state stretches up to 96 dp, drag the other way only up to 12 dp;
   * expanded with yDp = -24 gives rubber(-24, 12) = -8.
   */
  fun lift(yDp: Float, expanded: Boolean): Float {
    val toward = if (expanded) max(yDp, 0f) else min(yDp, 0f)
    val owe = if (expanded) min(yDp, 0f) else max(yDp, 0f)
    return rubber(toward, TOWARD_LIMIT_DP) + rubber(owe, AGAINST_LIMIT_DP)
  }

  /**
   * An expanded card collapses past +24 dp of drag or +80 dp predicted; a collapsed one expands
   * past -24 dp or -80 dp.
   */
  fun next(expanded: Boolean, tDp: Float, predictedDp: Float): Boolean =
    if (expanded) !(tDp > COMMIT_DP) && !(predictedDp > FLING_DP)
    else tDp < -COMMIT_DP || predictedDp < -FLING_DP
}
