package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 行政区划节点。 */
@Serializable
data class Region(
    val id: String,
    val adcode: String,
    val name: String,
    val level: String,
    val parentId: String? = null,
    val centerLng: Double? = null,
    val centerLat: Double? = null,
)
