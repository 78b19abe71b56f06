package cn.galnevia.app.data

/**
 * 车库多车文档：多车放 [vehicles] 数组，[currentId] 指"现在开哪辆"。
 *
 * - [deleted] 是按车 id 的删除记录，值为删除时间戳（毫秒）。
 * - [currentId] 可为 null（没有当前车）。
 * - [currentAt] 是最后一次切车的毫秒时间戳。
 */
data class GarageDoc(
    val vehicles: List<Vehicle>,
    val deleted: Map<String, Long> = emptyMap(),
    val currentId: String? = null,
    val currentAt: Long = 0L,
)
