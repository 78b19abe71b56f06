package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 本地发现段:所在区域及其各档内容。 */
@Serializable
data class DiscoverLocal(
    val regionId: String = "",
    val regionName: String = "",
    val tiers: List<DiscoverLocalTier> = emptyList(),
)
