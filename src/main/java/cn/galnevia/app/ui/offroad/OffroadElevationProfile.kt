/*
 * Builds the elevation profile for an imported offroad track by pairing the draft's points with
 * their elevations.
 */
package cn.galnevia.app.ui.offroad

import cn.galnevia.app.data.ElevationProfile

/**
 * 导入越野轨迹的海拔剖面：由草稿的轨迹点与海拔组装成轨迹点，再交给 [ElevationProfile.build] 出图。
 */
internal fun offroadElevationProfile(draft: OffroadImport): ElevationProfile? {
    val pts = OffroadStats.trackPoints(draft.points, draft.ele)
    // Returns whatever ElevationProfile.build returns, including null.
    return ElevationProfile.build(pts)
}
