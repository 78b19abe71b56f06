/*
 * Suspend entry point that simply calls settleNow on the given MapScaleState.
 */
package cn.galnevia.app.ui.tracks

/** 挂起直到比例尺稳定。 */
internal suspend fun settleScale(scale: MapScaleState) {
    scale.settleNow()
}
