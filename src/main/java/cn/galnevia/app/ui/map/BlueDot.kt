/*
 * Turns on Baidu's native my-location layer in NORMAL mode; withDirection decides whether the dot
 * draws a heading fan, with no extra overlay.
 */
package cn.galnevia.app.ui.map

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MyLocationConfiguration

/** 启用百度自带「当前位置蓝点」(可选方向扇): 只用 Baidu 原生 setMyLocationEnabled,
 *  无自绘箭头/叠加层。 */
internal fun BaiduMap.enableBlueDot(withDirection: Boolean) {
    isMyLocationEnabled = true
    setMyLocationConfiguration(
        MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, withDirection, null)
    )
}
