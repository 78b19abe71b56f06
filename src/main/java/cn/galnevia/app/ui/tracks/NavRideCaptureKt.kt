/*
 * Picks the distance and duration shown in a navigation ride summary from one of three sources, in
 * priority order.
 */
@file:JvmName("NavRideCaptureKt")

package cn.galnevia.app.ui.tracks

import cn.galnevia.app.data.RecordedTrack

/**
 * 导航骑摘要的距离 / 时长：优先已落库轨，其次有有效骑行数据的本会话采样，
 * 否则取引擎给出的值。
 */
fun navSummaryTotals(
    saved: RecordedTrack?,
    capture: NavRideCapture?,
    engineDistanceM: Int,
    engineDurationS: Int,
): NavSummaryTotals = when {
    saved != null -> NavSummaryTotals(saved.distanceM, saved.durationS)
    // A capture without valid ride data falls through to the engine figures, and so does a null
    // capture.
    capture?.hasRideData == true -> NavSummaryTotals(capture.distanceM, capture.durationS)
    else -> NavSummaryTotals(engineDistanceM, engineDurationS)
}
