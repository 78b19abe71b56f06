/*
 * Card state for fixtures: expanded flag and drag offset in dp.
 */
package cn.galnevia.app.ui.tracks

data class RideCardFixture(
  val expanded: Boolean = true,
  val dragDp: Float = 0f,
)
