package cn.galnevia.app.ui.discover

/** 发现页查询参数，由 [DiscoverQuery.request] 生成。 */
data class DiscoverRequest(
    val sort: String,
    val regionId: String?,
    val useOrigin: Boolean,
    val layered: Boolean,
)
