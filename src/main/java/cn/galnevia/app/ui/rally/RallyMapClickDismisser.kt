/*
 * Taps on blank map and taps on a POI both hide the map's InfoWindow; the tapped position and POI
 * are ignored.
 */
package cn.galnevia.app.ui.rally

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.model.LatLng

/**
 * 地图被点击（空白区/POI）→ 关掉浮窗 InfoWindow。
 */
internal class RallyMapClickDismisser(
    private val map: BaiduMap,
) : BaiduMap.OnMapClickListener {
    override fun onMapClick(p: LatLng?) {
        map.hideInfoWindow()
    }

    override fun onMapPoiClick(p: MapPoi?) {
        map.hideInfoWindow()
    }
}
