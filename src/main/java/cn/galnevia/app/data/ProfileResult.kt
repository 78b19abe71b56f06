package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/** 资料结果：用户 + 封禁标记 + 头像状态。 */
@Serializable
data class ProfileResult(val user: AuthUser, val banned: Boolean = false, val avatar: MeAvatar? = null)
