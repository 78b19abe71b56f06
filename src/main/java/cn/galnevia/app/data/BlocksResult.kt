package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 屏蔽名单。 */
@Serializable
data class BlocksResult(val items: List<BlockedUser> = emptyList())
