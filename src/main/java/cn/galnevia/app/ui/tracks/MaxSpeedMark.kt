package cn.galnevia.app.ui.tracks

import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.model.LatLng

/** 最高时速标注:位置、图标与水平锚点。 */
internal class MaxSpeedMark(val at: LatLng, val icon: BitmapDescriptor, val anchorX: Float)
