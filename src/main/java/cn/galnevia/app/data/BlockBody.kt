/*
 * Serializable body that carries exactly one target user id string.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BlockBody(val targetUserId: String)
