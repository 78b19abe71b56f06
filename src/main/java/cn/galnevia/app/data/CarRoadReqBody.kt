package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 车辆路线请求体（可序列化） */
@Serializable
data class CarRoadReqBody(
    val start: GatePt,
    val end: GatePt,
    val via: List<GatePt> = emptyList(),            // 途经点，按途经顺序
    val approachFrom: GatePt? = null,               // 可选的来向点
)
