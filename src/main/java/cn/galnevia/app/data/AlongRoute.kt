package cn.galnevia.app.data

/**
 * 由 NavSegmentPlan 提取 [AlongRequest.Raw] 列表：每个路段取其 polyline、distM 与 durS。
 */
val NavSegmentPlan.alongRaws: List<AlongRequest.Raw>
    get() = legs.map { AlongRequest.Raw(it.polyline, it.distM, it.durS) }
