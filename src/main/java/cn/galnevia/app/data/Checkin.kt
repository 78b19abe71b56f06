package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * 打卡记录：某用户在某线路上的一次打卡。
 */
@Serializable
data class Checkin(
    val id: String,
    val routeId: String = "",
    val userId: String? = null,
    val userNickname: String = "",
    val userAvatarUrl: String? = null,
    val note: String? = null,
    val createdAt: String
)
