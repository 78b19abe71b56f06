/*
 * Centers the rally map from the latest state snapshots: a non-null follow id sends the current
 * member list to followAndRead. Otherwise fitAndRead frames all members, with false as its last
 * flag.
 */
package cn.galnevia.app.ui.rally

import androidx.compose.runtime.State
import cn.galnevia.app.data.RallyMember
import cn.galnevia.app.ui.tracks.MapScaleState
import com.baidu.mapapi.map.TextureMapView

/**
 * 居中：有跟随对象时贴住该成员（[followAndRead]），否则缩放视野以容纳全部成员（[fitAndRead]）。
 */
internal suspend fun followOrFit(
    latestFollow: State<String?>, latestMembers: State<List<RallyMember>>,
    scale: MapScaleState, mapView: TextureMapView, overlays: RallyMapOverlays,
) {
    // Only whether the follow id is null matters here; the id itself is not passed on.
    if (latestFollow.value != null) {
        followAndRead(scale, mapView, latestMembers.value)
        return
    }
    fitAndRead(scale, overlays, mapView, latestMembers.value, false)
}
