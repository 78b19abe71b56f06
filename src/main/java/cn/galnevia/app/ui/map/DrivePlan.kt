package cn.galnevia.app.ui.map

import com.baidu.mapapi.model.LatLng

/** 驾车段计划: 路径点 + 里程(米) + 预估时间(秒)。 */
private data class DrivePlan(
    val points: List<LatLng>,
    val distanceM: Int,
    val durationS: Int,
)
