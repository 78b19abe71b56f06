package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * 我当前的组队位置共享状态(GET v1/me/rally/sharing)。不在共享时 [sharing] 为 false。
 * [deadline] 为最迟自动停止的时间(ISO)。
 */
@Serializable
data class MyRallySharing(
    val sharing: Boolean = false,
    val rideId: String? = null,
    val title: String? = null,
    val deadline: String? = null,
    val members: List<RallySharingMember> = emptyList(),
)
