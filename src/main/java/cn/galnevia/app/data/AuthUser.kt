package cn.galnevia.app.data

import kotlinx.serialization.Serializable

/**
 * 当前登录用户信息。
 */
@Serializable
data class AuthUser(
    val id: String,
    val nickname: String,
    val email: String? = null,
    val hasPhone: Boolean? = null,
    val phoneMasked: String? = null,
)
