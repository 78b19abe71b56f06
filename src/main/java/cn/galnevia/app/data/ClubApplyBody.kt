package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 入会申请体。 */
@Serializable
data class ClubApplyBody(
    val message: String? = null,
)
