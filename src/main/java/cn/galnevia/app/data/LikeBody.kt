/*
 * Holds a single nickname; @Serializable gives it a generated serializer.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LikeBody(
    val nickname: String,
)
