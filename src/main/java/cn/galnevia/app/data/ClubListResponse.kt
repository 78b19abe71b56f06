package cn.galnevia.app.data

/**
 * 俱乐部分页列表结果。`city` 为城市分区,`province` 为省份分区,均可为空。
 */
data class ClubListResponse(
    val items: List<ClubCard> = emptyList(),
    val total: Int = 0,
    val city: ClubCity? = null,
    val province: ClubCity? = null,
)
