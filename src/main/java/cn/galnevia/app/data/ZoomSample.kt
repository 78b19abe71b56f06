package cn.galnevia.app.data

/** 一帧速度样本:时间戳(毫秒)与速度(km/h),供 [RideZoom] 选档。 */
data class ZoomSample(val t: Long, val kmh: Double)
