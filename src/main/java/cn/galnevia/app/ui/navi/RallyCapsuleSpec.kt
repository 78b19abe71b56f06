/*
 * Holds the shared width limits for the capsule lane, which RallyFinalEndCard reads.
 */
package cn.galnevia.app.ui.navi

/** 胶囊簇车道宽度。改列宽只动这一处。 */
object RallyCapsuleSpec {
    const val MAX_WIDTH_DP = 340
    const val SIDE_INSET_DP = 72
}
