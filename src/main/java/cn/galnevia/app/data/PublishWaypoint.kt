package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 待发布的航点：坐标与名称，三个字段都必填。 */
@Serializable
data class PublishWaypoint(
    val lat: Double,
    val lon: Double,
    val name: String,
)
