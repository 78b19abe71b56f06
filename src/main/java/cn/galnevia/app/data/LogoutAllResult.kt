/*
 * Serializable reply with success flag and revoked count, defaulting to false and zero.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LogoutAllResult(val ok: Boolean = false, val revoked: Int = 0)
