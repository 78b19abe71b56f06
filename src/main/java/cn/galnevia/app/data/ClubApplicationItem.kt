package cn.galnevia.app.data

import java.time.Instant

/** 入会申请项：申请人 + 留言 + 时间。 */
data class ClubApplicationItem(
    val id: Long,
    val member: ClubMember,
    val message: String = "",
    val createdAt: Instant? = null,
)
