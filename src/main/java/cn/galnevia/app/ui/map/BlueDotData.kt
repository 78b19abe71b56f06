/*
 * Mutable holder for the blue dot: location and heading callbacks write its fields, and each
 * build() call reads them into a fresh MyLocationData.
 */
package cn.galnevia.app.ui.map

import com.baidu.mapapi.map.MyLocationData

/**
 * 蓝点的当前数据：位置、精度圈半径与朝向；[build] 交给百度 setMyLocationData。
 * 朝向为 NaN（尚无读数）时按 0 画。
 */
class BlueDotData {
    var lat = 0.0
    var lon = 0.0
    var radius = 0f
    var direction = Float.NaN

    fun build(): MyLocationData = MyLocationData.Builder()
        .latitude(lat)
        .longitude(lon)
        .accuracy(radius)
        .direction(if (direction.isNaN()) 0f else direction)
        .build()
}
