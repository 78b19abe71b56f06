package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 成员列表项：昵称与共享状态。 */
@Serializable
data class RallySharingMember(
    val nickname: String = "",
    val sharing: Boolean = false
)
