/*
 * Relays Baidu map camera changes to two Compose callbacks: one when a user gesture starts moving
 * the map, and one with the pin's coordinate once movement finishes. Both lambdas are read from
 * State at call time, so the newest callbacks run without re-registering the listener.
 */
package cn.galnevia.app.ui.map

import androidx.compose.runtime.State
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng

internal class MapPickBaiduMapListener(
    private val moveStart: State<() -> Unit>,
    private val mapView: TextureMapView,
    private val settled: State<(LatLng) -> Unit>,
) : BaiduMap.OnMapStatusChangeListener {
    /**
     * Only the overload with a reason reacts to a start; this one and onMapStatusChange do
     * nothing.
     */
    override fun onMapStatusChangeStart(status: MapStatus) = Unit

    override fun onMapStatusChange(status: MapStatus) = Unit

    override fun onMapStatusChangeStart(
        status: MapStatus,
        reason: Int,
    ) {
        // reason 1: the change was started by a user gesture
        if (reason == 1) {
            moveStart.value()
        }
    }

    override fun onMapStatusChangeFinish(status: MapStatus) {
        // When pinCoordinate returns null, settled is skipped.
        pinCoordinate(mapView, status)?.let { settled.value(it) }
    }
}
