/*
 * Serializable token and user, both required; avatarUrl and inviteCodeRejected take defaults when
 * absent.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResult(
    val token: String,
    val user: AuthUser,
    val avatarUrl: String? = null,
    val inviteCodeRejected: Boolean = false,
)
