package cn.galnevia.app.ui.map

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.model.LatLng

/**
 * A map tap runs the tap hook and tells routes the blank map was tapped; a POI tap only tells
 * routes. The LatLng/MapPoi params are unused.
 */
internal class MapClickListener(
    private val mapTapHook: Array<() -> Unit>,
    private val routes: HomeRoutesState,
) : BaiduMap.OnMapClickListener {
    override fun onMapClick(p: LatLng?) {
        // The tap hook runs before routes hear of the tap. A POI tap skips the hook.
        mapTapHook[0]()
        routes.tappedBlank()
    }

    // Tapping a POI also counts as a blank tap for the routes.
    override fun onMapPoiClick(p: MapPoi?) {
        routes.tappedBlank()
    }
}
