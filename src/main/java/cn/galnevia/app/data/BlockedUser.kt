package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 屏蔽名单条目。 */
@Serializable
data class BlockedUser(
    val userId: String = "",
    val nickname: String = "",
)
