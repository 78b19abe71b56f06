/*
 * Models one serializable comment: its text, creation time, like count, likedByMe flag and its
 * author's display fields.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * Only id, text and createdAt lack defaults, so decoding fails when any is absent; userAvatarUrl
 * and userId may be null.
 */
@Serializable
data class Comment(
    val id: Long,
    val userNick: String = "",
    val userAvatarUrl: String? = null,
    val userId: String? = null,
    val userLevel: Int = 1,
    val userLevelTitle: String = "",
    val userIsMember: Boolean = false,
    val text: String,
    val likeCount: Int = 0,
    val likedByMe: Boolean = false,
    val createdAt: String,
)
