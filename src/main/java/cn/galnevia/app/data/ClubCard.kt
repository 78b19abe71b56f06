package cn.galnevia.app.data

import java.time.Instant

/** 社团卡片：简介 / 头像 / 城市 / 人数 / 最后评论时间，带「我已加入否」。 */
data class ClubCard(
    val id: String,
    val name: String = "",
    val intro: String = "",
    val badgeUrl: String? = null,
    val cityName: String = "",
    val memberCount: Int = 0,
    val joined: Boolean = false,
    val lastCommentAt: Instant? = null,
    val status: String = "public",
    /** 我在该社团的角色。 */
    val myRole: String = "none",
    /** 预设头像档 1..8；null=无预设。 */
    val badgePreset: Int? = null,
)
