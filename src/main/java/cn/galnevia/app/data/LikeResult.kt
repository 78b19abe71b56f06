/*
 * Serializable like result whose count defaults to zero when absent.
 */
package cn.galnevia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LikeResult(val likeCount: Int = 0)
